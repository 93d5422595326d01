/*
 * Exercises the /auth endpoints across a cancelled login, a logout and a second user. The host
 * starts without signing in, so GET /auth first reports a login in progress. DELETE cancels it,
 * the authentication activity finishes, and the manager must end idle without showing the error
 * page. The boot is then started for a signed-in user, who logs out, and restarted for a second
 * user, whose own files must be loaded.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** POST, GET and DELETE /auth, POST /auth/logout, then another user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String AUTH = "http://pmapi/auth";

    @Test
    public void cancelLoginLogoutAndSignInAsAnother() throws Exception {
        Host host = Host.launch(System.out, null);
        // the login page shows: in progress (302, which a WebView gets as 200)
        assertEquals(200, host.request("GET", AUTH, null).status);
        // Cancelling closes the login activity.
        assertEquals(200, host.request("DELETE", AUTH, null).status);
        assertTrue(host.await("activity finished AuthenticationActivity", 10_000));
        // With no login underway, GET /auth answers 404.
        assertEquals(404, host.request("GET", AUTH, null).status);
        // the boot's own POST /auth got 403: it ended without an error page
        assertEquals(MobileManager.PMMState.IDLE, MobileManager.instance().getState());
        assertFalse(host.seen.stream().anyMatch(line -> line.contains("SeriousError")));

        // Queued before the login so the start request is in flight while the login proceeds; its
        // answer is awaited below.
        host.requestLater("POST", "http://pmapi/boot/start", null);
        host.login("alice");
        assertTrue(host.await("POST http://pmapi/boot/start < 200", 60_000));
        // A further POST /auth while signed in is refused with this text.
        assertEquals("Request to authenticate when already authenticated.", host.request("POST", AUTH, null).text());

        assertEquals(200, host.request("POST", AUTH + "/logout", null).status);
        assertEquals(200, host.request("POST", "http://pmapi/boot/restart", null).status);
        host.login("bob");
        // The pump ends only when a page loads from the second user's store directory, which shows
        // that the restart switched users.
        assertTrue(host.pumpUntil(() -> host.seen.stream().anyMatch(line -> line.startsWith("load file:") && line.contains("/bob/v2/")), 60_000));
        assertTrue(host.request("GET", "http://pmapi/user/", null).text().contains("\"bob\""));
    }
}
