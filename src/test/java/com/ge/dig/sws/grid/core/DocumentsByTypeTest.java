/*
 * Drives the document service through one launched host. Two documents of different types are
 * posted, then a type query must return only the matching one, and a type with none must answer
 * 404. Commands are made by POST and by PUT, and one is marked done by rewriting its raw document.
 * The status filter must then separate pending from done, and deleting the done command empties
 * that filter. The last step checks that a command keeps the channels list it was created with.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Documents listed by type; command documents filtered by status, put and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsByTypeTest {
    @Test
    public void documentsAndCommandsAreListedByTypeAndStatus() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        // Waits up to a minute for the first page load, which the requests below depend on.
        assertTrue(host.await("load file:", 60_000));
        host.request("POST", "http://pmapi/db/pm/document/n1", "{\"type\":\"note\"}");
        host.request("POST", "http://pmapi/db/pm/document/o1", "{\"type\":\"other\"}");
        JSONArray notes = new JSONArray(host.request("GET", "http://pmapi/db/pm/type/note", null).text());
        assertEquals(1, notes.length());
        assertEquals("n1", notes.getJSONObject(0).getString("_id"));
        // A type with no documents answers 404, not an empty array.
        assertEquals(404, host.request("GET", "http://pmapi/db/pm/type/none", null).status);

        Host.Answer posted = host.request("POST", "http://pmapi/command/", "{\"uri\":\"/a\",\"method\":\"GET\"}");
        assertEquals(200, posted.status);
        // PUT with an id in the path answers with that id, so this command's id is c2.
        assertEquals("c2", host.request("PUT", "http://pmapi/command/c2", "{\"uri\":\"/b\",\"method\":\"POST\"}").text());
        // Writing the command's document directly sets its status field to done, which the status
        // filters below rely on.
        host.request("PUT", "http://pmapi/db/pm/document/c2", "{\"type\":\"command\",\"~status\":\"done\"}");
        // Without a filter both commands are listed, whatever their status.
        assertEquals(2, new JSONArray(host.request("GET", "http://pmapi/command/", null).text()).length());
        JSONArray pending = new JSONArray(host.request("GET", "http://pmapi/command/?status=pending", null).text());
        assertEquals(1, pending.length());
        // The POST answer's text is the new command's id, so that command must be the one still
        // pending.
        assertEquals(posted.text(), pending.getJSONObject(0).getString("_id"));

        assertEquals(200, host.request("DELETE", "http://pmapi/command/c2", null).status);
        // Once c2 is deleted no command is done, and an empty filter result answers 404.
        assertEquals(404, host.request("GET", "http://pmapi/command/?status=done", null).status);

        // a command's channels stay the list the request gives
        host.request("PUT", "http://pmapi/command/c3", "{\"uri\":\"/c\",\"method\":\"GET\",\"channels\":[\"team\"]}");
        // Reads the command back as a plain document to see the fields that were stored.
        JSONObject command = new JSONObject(host.request("GET", "http://pmapi/db/pm/document/c3", null).text());
        assertEquals("team", command.getJSONArray("channels").getString(0));
    }
}
