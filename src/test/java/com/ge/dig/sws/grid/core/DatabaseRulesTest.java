/*
 * Checks the refusals the document services rely on: a second POST to an existing id, updates and
 * reads of missing documents, and opening an encrypted database with the wrong key. The test needs
 * encryption switched on and the database reopened before the key swap has any effect.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the document services rest on: conflict, missing document, wrong key. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
    /**
     * Secure-storage entry holding the key for the pm database.
     */
    private static final String KEY = "http://pmapi/secstorage/CouchbaseLiteEncryptionKeypm";

    @Test
    public void conflictsMissingDocumentsAndWrongKeysAreRefused() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        assertEquals(201, host.request("POST", "http://pmapi/cdb/~/c1", "{\"a\":1}").status);
        // POST does not overwrite: a second create of c1 is a conflict.
        assertEquals(409, host.request("POST", "http://pmapi/cdb/~/c1", "{\"a\":2}").status);

        assertEquals(404, host.request("PUT", "http://pmapi/db/pm/document/missing", "{\"a\":1}").status);
        assertEquals(404, host.request("DELETE", "http://pmapi/db/pm/document/missing", null).status);
        assertEquals(404, host.request("GET", "http://pmapi/db/pm/attachments/missing", null).status);

        // Turns on encryption at rest; the close makes the next read reopen the database under
        // this setting.
        Host.server().configuration.setProperty("encrypt.data.at.rest", "true");
        host.request("POST", "http://pmapi/db/close", null);
        assertEquals(200, host.request("GET", "http://pmapi/cdb/~/c1", null).status);
        // The current key is saved so it can be put back.
        String key = new JSONObject(host.request("GET", KEY, null).text()).getString("value");
        // A different 32-byte key, Base64-encoded like the stored one.
        String other = Base64.getEncoder().encodeToString(new byte[32]);
        host.request("POST", "http://pmapi/secstorage/", "{\"key\":\"CouchbaseLiteEncryptionKeypm\",\"value\":\"" + other + "\"}");
        host.request("POST", "http://pmapi/db/close", null);
        // Reopening with the wrong key fails with 500.
        assertEquals(500, host.request("GET", "http://pmapi/cdb/~/c1", null).status);

        host.request("POST", "http://pmapi/secstorage/", "{\"key\":\"CouchbaseLiteEncryptionKeypm\",\"value\":\"" + key + "\"}");
        // With the original key back, c1 is readable again.
        assertEquals(200, host.request("GET", "http://pmapi/cdb/~/c1", null).status);
    }
}
