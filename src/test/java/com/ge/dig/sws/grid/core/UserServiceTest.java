/*
 * Reads the signed-in user's record and its single fields through /user, replaces the record by
 * POST, and clears it by DELETE. Unknown fields answer 404 and an empty body 400. Single fields
 * cannot be written or deleted on their own, and after the delete the record reads as an empty
 * object.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    @Test
    public void readsReplacesAndClearsTheUser() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        assertTrue(host.request("GET", "http://pmapi/user/", null).text().contains("\"name\":\"alice\""));
        assertEquals("alice", host.request("GET", "http://pmapi/user/name", null).text());
        assertEquals(404, host.request("GET", "http://pmapi/user/unknown", null).status);
        // The POST replaces the whole record, so role can be read afterwards.
        assertEquals(201, host.request("POST", "http://pmapi/user/", "{\"name\":\"bob\",\"role\":\"admin\"}").status);
        assertEquals("admin", host.request("GET", "http://pmapi/user/role", null).text());
        assertEquals(400, host.request("POST", "http://pmapi/user/", "{}").status);
        // Field paths take no POST or DELETE, and both answer 404.
        assertEquals(404, host.request("POST", "http://pmapi/user/role", "{\"a\":1}").status);
        assertEquals(404, host.request("DELETE", "http://pmapi/user/role", null).status);
        assertEquals(200, host.request("DELETE", "http://pmapi/user/", null).status);
        assertEquals("{}", host.request("GET", "http://pmapi/user/", null).text());
    }
}
