package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Offline login: the app document of stubs/data-offline names an offline app, whose pages set up,
 * change and check the offline password (/auth/setup, /auth/update, PUT /auth/{t}/...).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {
    @Test
    public void setUpChangeAndSignInOffline() throws Exception {
        System.setProperty("stubserver.data", new File(System.getProperty("stubserver.data"), "../data-offline").getPath());
        Host host = Host.launch(System.out, null);
        host.login("alice");
        // the boot asks for an offline password on the offline app's setup page
        assertEquals(200, host.pageRequest("PUT", "http://pmapi/auth/{t}/setup?p=secret", null).status);
        assertTrue(host.pumpUntil(() -> BootControlTest.starts(host) == 1, 60_000));

        host.requestLater("POST", "http://pmapi/auth/update", null);
        assertEquals(400, host.pageRequest("PUT", "http://pmapi/auth/{t}/update?p=secret2&o=wrong", null).status);
        assertEquals(200, host.pageRequest("PUT", "http://pmapi/auth/{t}/update?p=secret2&o=secret", null).status);
        assertTrue(host.await("POST http://pmapi/auth/update < 200", 10_000));

        host.network(false);
        assertEquals(200, host.request("POST", "http://pmapi/boot/restart", null).status);
        assertTrue(host.await("activity AuthenticationActivity file:", 60_000));
        assertEquals(401, host.pageRequest("PUT", "http://pmapi/auth/{t}/authenticate?p=secret", null).status);
        assertEquals(200, host.pageRequest("PUT", "http://pmapi/auth/{t}/authenticate?p=secret2", null).status);
        assertTrue(host.pumpUntil(() -> BootControlTest.starts(host) == 2, 60_000));
        assertTrue(host.request("GET", "http://pmapi/connectivity/", null).text().contains("OfflineAuthenticated"));
    }
}
