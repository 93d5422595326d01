/*
 * Runs the replicator against the stub server using a private copy of its data, so documents
 * written during the test stay out of the shared data. It waits for the initial continuous pull to
 * settle, then replaces it with a pull limited to channel ch1. Two documents are dropped into the
 * server's sync folder, and only the ch1 one may arrive. A document made on the device must be
 * pushed, which is shown by logging out, signing in as another user and finding it there. The
 * status helper reads just the pull section of the replication status.
 */
package com.ge.dig.sws.grid.core;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Replication started and shown; a pull channel added lets only its documents in; the device's documents pushed. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {
    private static final String REPLICATION = "http://pmapi/db/pm/replication";

    @Test
    public void pullKeepsToTheChannelsSet() throws Exception {
        // The temporary copy is set as the server's data before launch, so the files written below
        // cannot alter the shared stub data.
        File data = Files.createTempDirectory("stubdata").toFile();
        FileUtils.forceDeleteOnExit(data);
        FileUtils.copyDirectory(new File(System.getProperty("stubserver.data")), data);
        System.setProperty("stubserver.data", data.getPath());
        Host host = Host.launch(System.out, null);
        host.login("alice");
        host.await("load file:", 60_000);
        // the default database's own continuous pull, not the hybrid UI's one-shot pull beside it
        JSONObject pull = status(host);
        // Polls up to 40 times at 500 ms, about 20 seconds, until the pull reports Idle.
        for (int i = 0; i < 40 && !"Idle".equals(pull.getString("status")); i++) {
            host.waitFor(500);
            pull = status(host);
        }
        assertEquals("Idle", pull.getString("status"));
        assertEquals(4, pull.getInt("changesCount"));
        assertFalse(pull.has("channels"));

        // a new pull replaces the running one, which then pulls nothing more
        String url = "https://" + Host.server().authority() + "/pg/data/pm";
        // Points a new replication at the stub server's pm data, which takes the place of the
        // running pull.
        assertEquals(200, host.request("POST", REPLICATION + "?wait=true", "{\"replicationURL\":\"" + url + "\"}").status);
        // Adds ch1 to the pull, after which the status shows it as the only channel.
        assertEquals(200, host.request("PUT", REPLICATION + "/pull", "{\"add\":[\"ch1\"]}").status);
        assertEquals("[\"ch1\"]", status(host).getJSONArray("channels").toString());

        // Each file in the sync folder becomes a server document named after the file, as the
        // reads of in1 and in2 below expect.
        FileUtils.write(new File(data, "sync/pm/in1.json"), "{\"channels\":[\"ch1\"]}", StandardCharsets.UTF_8);
        FileUtils.write(new File(data, "sync/pm/in2.json"), "{\"channels\":[\"ch2\"]}", StandardCharsets.UTF_8);
        // Polls up to about 20 seconds until in1 has arrived.
        for (int i = 0; i < 40 && host.request("GET", "http://pmapi/db/pm/document/in1", null).status != 200; i++) {
            host.waitFor(500);
        }
        assertEquals(200, host.request("GET", "http://pmapi/db/pm/document/in1", null).status);
        // Gives the pull time to bring in2 as well, so its 404 shows filtering rather than delay.
        host.waitFor(2500);
        assertEquals(404, host.request("GET", "http://pmapi/db/pm/document/in2", null).status);
        // A push filter named undefined is refused with 400.
        assertEquals(400, host.request("PUT", REPLICATION + "/push", "{\"filter\":\"undefined\"}").status);

        // a document made on the device is pushed to the server, where another user's pull finds it
        assertEquals(201, host.request("POST", "http://pmapi/db/pm/document/mine", "{\"x\":1}").status);
        // Gives the push time to reach the server before logging out.
        host.waitFor(5000);
        assertEquals(200, host.request("POST", "http://pmapi/auth/logout", null).status);
        assertEquals(200, host.request("POST", "http://pmapi/boot/restart", null).status);
        host.login("bob");
        assertTrue(host.pumpUntil(() -> host.seen.stream().anyMatch(line -> line.startsWith("load file:") && line.contains("/bob/v2/")), 60_000));
        // Polls up to about 10 seconds for the second user's pull to bring the document down.
        for (int i = 0; i < 20 && host.request("GET", "http://pmapi/db/pm/document/mine", null).status != 200; i++) {
            host.waitFor(500);
        }
        assertEquals(200, host.request("GET", "http://pmapi/db/pm/document/mine", null).status);
    }

    /**
     * getJSONObject throws if the status has no pull section, so every caller needs a pull to
     * exist.
     */
    private static JSONObject status(Host host) throws Exception {
        return new JSONObject(host.request("GET", REPLICATION, null).text()).getJSONObject("pull");
    }
}
