/*
 * Drives the orientation and proximity routes through a launched, logged-in host. Each route is
 * read, subscribed with a script name, triggered by a simulated rotation or sensor reading, and
 * then unsubscribed. The order matters here: the rotation back to portrait only proves the DELETE
 * worked because a subscribed rotation fired just before it. Malformed subscription bodies are
 * checked last.
 */
package com.ge.dig.sws.grid.services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** /orientation/ and /proximity/, registered with their managers, hear the phone. */
@RunWith(RobolectricTestRunner.class)
public class OrientationProximityTest {
    @Test
    public void readsAndSubscribesToTheSensors() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        // Waiting for the page load means the routes are served before the first request is sent.
        assertTrue(host.await("load file:", 60_000));

        assertEquals("{\"orientation\":\"Undefined\"}", host.request("GET", "http://pmapi/orientation/", null).text());
        assertEquals(200, host.request("POST", "http://pmapi/orientation/", "{\"script\":\"onTurn\"}").status);
        host.rotate(true);
        assertTrue(host.await("js onTurn({\"orientation\":\"Landscape\"});", 5_000));
        assertEquals("{\"orientation\":\"Landscape\"}", host.request("GET", "http://pmapi/orientation/", null).text());
        assertEquals(200, host.request("DELETE", "http://pmapi/orientation/", null).status);
        // Once unsubscribed, turning back to portrait must not reach the page. The short wait
        // gives any callback time to appear before the seen lines are searched.
        host.rotate(false);
        host.waitFor(300);
        assertTrue(host.seen.stream().noneMatch(line -> line.contains("Portrait")));

        assertTrue(host.request("GET", "http://pmapi/proximity/", null).text().contains("\"isClose\":false"));
        assertEquals(200, host.request("POST", "http://pmapi/proximity/", "{\"script\":\"onNear\"}").status);
        // A reading of 0 shows up in the callback as the values string [0.0].
        host.proximity(0);
        assertTrue(host.await("js onNear({\"values\":\"[0.0]\"", 5_000));
        assertEquals(200, host.request("DELETE", "http://pmapi/proximity/", null).status);

        // a subscription needs a script
        assertEquals("Missing script element from body.", host.request("POST", "http://pmapi/orientation/", "{}").text());
        // A non-string script and a blank script are refused with different messages.
        assertEquals("Invalid script value", host.request("POST", "http://pmapi/proximity/", "{\"script\":1}").text());
        assertEquals("Invalid script", host.request("POST", "http://pmapi/proximity/", "{\"script\":\" \"}").text());
    }
}
