/*
 * Checks the simplest boot: after alice signs in, the host loads a local index.html.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void signInBootsToTheStarterWebApp() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("load file:") && line.endsWith("/index.html")));
        // The user endpoint reports the signed-in name.
        assertTrue(host.request("GET", "http://pmapi/user/", null).text().contains("\"alice\""));
    }
}
