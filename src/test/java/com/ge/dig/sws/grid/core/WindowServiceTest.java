/*
 * Turns the spinner on with a message and then off through /window/spinner, reading its state back
 * as JSON, and shows the serious error page with a message. An unknown spinner state and an error
 * page request without e are both refused with 400.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The spinner and the serious error page (the pane is the boot's own last step). */
@RunWith(RobolectricTestRunner.class)
public class WindowServiceTest {
    @Test
    public void spinnerAndSeriousErrorPage() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        // The message is URL-encoded here, and the read-back shows it decoded.
        assertEquals(200, host.request("POST", "http://pmapi/window/spinner?state=on&msg=Loading%20data", null).status);
        assertEquals("{\"msg\":\"Loading data\",\"state\":\"on\"}", host.request("GET", "http://pmapi/window/spinner", null).text());
        host.request("POST", "http://pmapi/window/spinner?state=off", null);
        assertTrue(host.request("GET", "http://pmapi/window/spinner", null).text().contains("\"state\":\"off\""));
        assertEquals(400, host.request("POST", "http://pmapi/window/spinner?state=maybe", null).status);

        assertEquals(200, host.request("POST", "http://pmapi/window/showseriouserrorpage?e=Disk%20full", null).status);
        // The page loads from the app's assets with the decoded message as its e parameter.
        assertTrue(host.await("load file:///android_asset/www/SeriousError.html?e=Disk full&", 5_000));
        // Without e the request is a bad request.
        assertEquals(400, host.request("POST", "http://pmapi/window/showseriouserrorpage?method=GET", null).status);
    }
}
