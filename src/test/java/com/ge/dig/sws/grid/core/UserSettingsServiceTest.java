/*
 * Covers two settings endpoints: /usersettings, which stores JSON values by key, and
 * /mobentsettings, which answers each setting wrapped in a value object. Settings are written one
 * at a time by POST with the raw value or together by PUT with an object. They are read back as
 * JSON text and deleted by key. The get helper joins status and body so each read is checked in
 * one assertion.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** /usersettings and the app's /mobentsettings over it. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsServiceTest {
    /**
     * Set at the start of the test, before any call to get.
     */
    private Host host;

    /**
     * Returns the status, a space and the body, for example 200 "red" for a string setting.
     */
    private String get(String url) throws Exception {
        Host.Answer answer = host.request("GET", url, null);
        return answer.status + " " + answer.text();
    }

    @Test
    public void setsReadsAndDeletesSettings() throws Exception {
        host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        // A setting already exists right after login and is returned as a JSON string.
        assertEquals("200 \"info\"", get("http://pmapi/usersettings/logging_level"));
        // The raw body red is stored as the string value of color.
        assertEquals(201, host.request("POST", "http://pmapi/usersettings/color", "red").status);
        // PUT on the root adds the object's keys as settings and keeps color, as the reads below
        // show.
        assertEquals(201, host.request("PUT", "http://pmapi/usersettings/", "{\"size\":3}").status);
        assertEquals("200 \"red\"", get("http://pmapi/usersettings/color"));
        // Numbers and booleans come back unquoted, so their JSON type survives storage.
        assertEquals("200 3", get("http://pmapi/usersettings/size"));
        assertEquals(201, host.request("PUT", "http://pmapi/usersettings/", "{\"enabled\":false}").status);
        assertEquals("200 false", get("http://pmapi/usersettings/enabled"));
        JSONObject all = new JSONObject(host.request("GET", "http://pmapi/usersettings/", null).text());
        assertEquals("red", all.get("color"));
        assertEquals(200, host.request("DELETE", "http://pmapi/usersettings/color", null).status);
        assertEquals(404, host.request("GET", "http://pmapi/usersettings/color", null).status);
        // Deleting a key that is gone is also 404.
        assertEquals(404, host.request("DELETE", "http://pmapi/usersettings/color", null).status);
        // A POST with no body and a PUT with an empty object are both bad requests.
        assertEquals(400, host.request("POST", "http://pmapi/usersettings/color", null).status);
        assertEquals(400, host.request("POST", "http://pmapi/usersettings/", "{}").status);

        String server = Host.server().authority();
        assertTrue(get("http://pmapi/mobentsettings/server").contains(server));
        assertEquals(200, host.request("PUT", "http://pmapi/mobentsettings/log", "debug").status);
        assertEquals("200 {\"value\":\"debug\"}", get("http://pmapi/mobentsettings/log"));
        assertEquals(200, host.request("PUT", "http://pmapi/mobentsettings/theme", "dark").status);
        assertEquals("200 {\"value\":\"dark\"}", get("http://pmapi/mobentsettings/theme"));
        // An unknown key still answers 200, with an empty value.
        assertEquals("200 {\"value\":\"\"}", get("http://pmapi/mobentsettings/unknown"));
        assertEquals("200 {\"major\":1,\"minor\":0,\"revision\":0,\"patch\":\"0\"}", get("http://pmapi/mobentsettings/version"));
        // Setting the server needs a body.
        assertEquals(400, host.request("PUT", "http://pmapi/mobentsettings/server", null).status);
    }
}
