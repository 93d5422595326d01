/*
 * Checks CouchDB-style requests under /cdb. "~" and "pm" reach the same database. A revision is
 * needed to update, _local documents are stored as plain documents, and a delete gives 404
 * afterwards.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** CouchDB-style requests on the default database, _local documents among them. */
@RunWith(RobolectricTestRunner.class)
public class CdbTest {
    @Test
    public void cdbStoresReadsAndDeletes() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        // The response carries the new revision in "rev", used for the next update.
        JSONObject first = new JSONObject(host.request("PUT", "http://pmapi/cdb/~/doc", "{\"x\":1}").text());
        assertEquals(1, new JSONObject(host.request("GET", "http://pmapi/cdb/~/doc", null).text()).getInt("x"));
        // Closing the database makes the next request reopen it, so the update below is checked
        // against stored data.
        host.request("POST", "http://pmapi/db/close", null);
        Host.Answer second = host.request("PUT", "http://pmapi/cdb/~/doc?rev=" + first.getString("rev"), "{\"x\":2}");
        assertEquals(201, second.status);
        // Each update yields a new revision.
        assertNotEquals(first.getString("rev"), new JSONObject(second.text()).getString("rev"));
        // Read through "pm" rather than "~", showing both address the same documents; the stored
        // revision comes back as "_rev".
        JSONObject read = new JSONObject(host.request("GET", "http://pmapi/cdb/pm/doc", null).text());
        assertEquals(2, read.getInt("x"));
        assertEquals(new JSONObject(second.text()).getString("rev"), read.getString("_rev"));

        assertEquals(201, host.request("PUT", "http://pmapi/cdb/~/_local/prefs", "{\"l\":true}").status);
        assertTrue(new JSONObject(host.request("GET", "http://pmapi/cdb/~/_local/prefs", null).text()).getBoolean("l"));
        // A _local document named prefs is kept as the document local_cache_prefs in pm.
        assertEquals(200, host.request("GET", "http://pmapi/db/pm/document/local_cache_prefs", null).status);

        assertEquals(200, host.request("DELETE", "http://pmapi/cdb/~/doc", null).status);
        assertEquals(404, host.request("GET", "http://pmapi/cdb/~/doc", null).status);
        // Another database name does not see pm's documents.
        assertEquals(404, host.request("GET", "http://pmapi/cdb/other/doc", null).status);
    }
}
