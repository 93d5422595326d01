/*
 * Walks one document service through creation, conflict, read, update, delete and a database
 * close, all against the same host. Documents are created with the id in the body or in the path,
 * and a duplicate id is refused with 409. An update must hand back a new revision. After POST
 * /db/close, the next read must still find that last revision, so the store is reopened on demand
 * with the update kept.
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

/** Documents created, read, updated, deleted; the database closed and reopened. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Base URL of the default database's documents; each id is appended after a slash.
     */
    private static final String DOCS = "http://pmapi/db/pm/document";

    @Test
    public void documentsLiveThroughTheirLifeAndAClose() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        Host.Answer created = host.request("POST", DOCS, "{\"_id\":\"d1\",\"text\":\"one\"}");
        assertEquals(201, created.status);
        assertEquals(201, host.request("POST", DOCS + "/d2", "{\"text\":\"two\"}").status);
        // Reusing d1 conflicts rather than overwriting the first document.
        assertEquals(409, host.request("POST", DOCS, "{\"_id\":\"d1\",\"text\":\"again\"}").status);
        assertEquals("two", new JSONObject(host.request("GET", DOCS + "/d2", null).text()).getString("text"));
        // an id that also stands in the path's fixed text
        assertEquals(201, host.request("POST", DOCS, "{\"_id\":\"doc\",\"text\":\"three\"}").status);
        assertEquals("three", new JSONObject(host.request("GET", DOCS + "/doc", null).text()).getString("text"));

        JSONObject updated = new JSONObject(host.request("PUT", DOCS + "/d1", "{\"text\":\"uno\"}").text());
        // The revision from the create answer must differ from the one the PUT returns.
        assertNotEquals(new JSONObject(created.text()).getString("_rev"), updated.getString("_rev"));
        assertEquals("uno", new JSONObject(host.request("GET", DOCS + "/d1", null).text()).getString("text"));

        assertEquals(200, host.request("DELETE", DOCS + "/d2", null).status);
        // After the delete, reading the same id answers 404.
        assertEquals(404, host.request("GET", DOCS + "/d2", null).status);

        // Closing the database makes the next request open it again.
        assertEquals(200, host.request("POST", "http://pmapi/db/close", null).status);
        JSONObject reopened = new JSONObject(host.request("GET", DOCS + "/d1", null).text());
        // Finding the same revision after reopening shows that the update was written to the
        // store.
        assertEquals(updated.getString("_rev"), reopened.getString("_rev"));
    }
}
