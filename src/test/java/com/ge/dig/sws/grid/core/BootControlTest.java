/*
 * Drives the boot endpoints on a signed-in host and counts loads of the starter page to see each
 * start happen. Order matters: stop must come before the deferred start, which needs a fresh
 * login. Restart also needs a login.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** POST /boot/start, /boot/stop and /boot/restart. */
@RunWith(RobolectricTestRunner.class)
public class BootControlTest {
    @Test
    public void stopStartAndRestart() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        // the session is still valid: a new start needs no login page
        assertEquals(200, host.request("POST", "http://pmapi/boot/start", null).status);
        // The sign-in loaded index.html once; this start loaded it a second time.
        assertEquals(2, starts(host));

        assertEquals(200, host.request("POST", "http://pmapi/boot/stop", null).status);
        assertTrue(host.seen.contains("load about:blank"));
        // After stop, the user endpoint answers 404.
        assertEquals(404, host.request("GET", "http://pmapi/user/", null).status);
        // The start is sent without waiting, so the login below can answer it; the logged response
        // line confirms it finished.
        host.requestLater("POST", "http://pmapi/boot/start", null);
        host.login("alice");
        assertTrue(host.await("POST http://pmapi/boot/start < 200", 60_000));

        assertEquals(200, host.request("POST", "http://pmapi/boot/restart", null).status);
        host.login("alice");
        // Restart loads the starter page a fourth time once alice signs in again.
        assertTrue(host.pumpUntil(() -> starts(host) == 4, 60_000));
        assertTrue(host.pumpUntil(() -> MobileManager.instance().getState() == MobileManager.PMMState.STARTED, 10_000));
    }

    /** How often the starter web app was loaded. */
    static long starts(Host host) {
        // Only loads ending in /index.html count, so other file: pages such as error pages are
        // left out.
        return host.seen.stream().filter(line -> line.startsWith("load file:") && line.endsWith("/index.html")).count();
    }
}
