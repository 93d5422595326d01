/*
 * Reads /version after login and checks the container version name and the application bundle id
 * in its JSON answer.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VersionServiceTest {
    @Test
    public void versionIncludesTheContainerVersion() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        // get returns the raw value, which assertEquals compares as a string.
        JSONObject versions = new JSONObject(host.request("GET", "http://pmapi/version/", null).text());
        assertEquals("5.3.0", versions.get("container_version_name"));
        assertEquals("ge.com.mobileenterprise", versions.get("application_bundle_id"));
    }
}
