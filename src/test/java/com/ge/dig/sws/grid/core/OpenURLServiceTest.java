/*
 * Posts URLs to /openurl: a mailto URL is handed on as an intent that the host logs, a scheme
 * nothing handles gives 500, and a body without url gives 400.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenURLServiceTest {
    @Test
    public void handsMailtoToThePhoneAndRefusesUnknownSchemes() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        // The awaited log line shows the URL is passed to the intent unchanged.
        assertEquals(200, host.request("POST", "http://pmapi/openurl", "{\"url\":\"mailto:bob@example.com\"}").status);
        assertTrue(host.await("intent mailto:bob@example.com", 5_000));
        assertEquals(500, host.request("POST", "http://pmapi/openurl", "{\"url\":\"nosuchapp:x\"}").status);
        assertEquals(400, host.request("POST", "http://pmapi/openurl", "{}").status);
    }
}
