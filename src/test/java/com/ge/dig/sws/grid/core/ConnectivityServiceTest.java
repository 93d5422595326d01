/*
 * Checks that once alice has signed in, the connectivity endpoint reports the device as both
 * Online and Authenticated.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest {
    @Test
    public void signedInDeviceIsOnlineAndAuthenticated() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        Host.Answer answer = host.request("GET", "http://pmapi/connectivity/", null);
        assertEquals(200, answer.status);
        String statuses = answer.text();
        // The body is the assertion's message, so a failure shows the statuses actually returned.
        assertTrue(statuses, statuses.contains("\"Online\"") && statuses.contains("\"Authenticated\""));
    }
}
