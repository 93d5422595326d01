/*
 * Subscribes a page script to changes of one document and checks that an update arrives as a call
 * of that script. A subscription to a missing document is refused, and after unsubscribing no more
 * calls arrive.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A change to a watched document reaches the page as script, until unsubscribed. */
@RunWith(RobolectricTestRunner.class)
public class DocumentEventsTest {
    /**
     * Subscription for DocumentChangedNotification on document w1.
     */
    private static final String EVENT = "http://pmapi/notify/events/DocumentChangedNotification/w1";

    @Test
    public void changesReachThePageUntilUnsubscribed() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        host.request("POST", "http://pmapi/db/pm/document/w1", "{\"text\":\"first\"}");
        // Subscribing to a document that does not exist answers 400.
        assertEquals(400, host.request("POST", EVENT.replace("w1", "none"), "{\"script\":\"onDoc\"}").status);
        assertEquals(201, host.request("POST", EVENT, "{\"script\":\"onDoc\"}").status);
        assertEquals(200, host.request("GET", EVENT, null).status);

        host.request("PUT", "http://pmapi/db/pm/document/w1", "{\"text\":\"second\"}");
        // The host logs script calls as "js", so the page received onDoc with the new text.
        assertTrue(host.pumpUntil(() -> host.seen.stream().anyMatch(line -> line.startsWith("js onDoc(") && line.contains("\"second\"")), 10_000));

        assertEquals(200, host.request("DELETE", EVENT, null).status);
        host.request("PUT", "http://pmapi/db/pm/document/w1", "{\"text\":\"third\"}");
        // A fixed 2 s wait, since the test checks that nothing arrives.
        host.waitFor(2000);
        assertFalse(host.seen.stream().anyMatch(line -> line.contains("\"third\"")));
    }
}
