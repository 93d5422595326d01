/*
 * Stores a value under a key through /secstorage, reads it back, and checks the 404 for an unknown
 * key and the 400 for a missing value. A value that must be read behind a fingerprint prompt is
 * refused with 500 and supported false, because the test device lacks Touch ID. The /touchid
 * endpoints report the same, and validate also reports owner false.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Secure storage and Touch ID, which this device lacks. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageServiceTest {
    @Test
    public void storesAndReadsValuesAndReportsNoTouchID() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        assertEquals(201, host.request("POST", "http://pmapi/secstorage/", "{\"key\":\"pin\",\"value\":\"4711\"}").status);
        Host.Answer read = host.request("GET", "http://pmapi/secstorage/pin", null);
        // Status and body are joined so one assertion shows both when it fails.
        assertEquals("200 {\"value\":\"4711\"}", read.status + " " + read.text());
        assertEquals(404, host.request("GET", "http://pmapi/secstorage/unknown", null).status);
        // A key without a value is a bad request.
        assertEquals(400, host.request("POST", "http://pmapi/secstorage/", "{\"key\":\"pin\"}").status);
        // A value to be read with a fingerprint prompt needs Touch ID.
        Host.Answer prompted = host.request("POST", "http://pmapi/secstorage/",
                "{\"key\":\"pin\",\"value\":\"1\",\"promptToRead\":\"Touch\"}");
        assertEquals("500 {\"supported\":\"false\"}", prompted.status + " " + prompted.text());

        assertTrue(host.request("GET", "http://pmapi/touchid/", null).text().contains("\"supported\":\"false\""));
        String validate = host.request("GET", "http://pmapi/touchid/validate?prompt=Hi", null).text();
        // The answer text is the failure message, so a mismatch shows the whole answer.
        assertTrue(validate, validate.contains("\"supported\":\"false\"") && validate.contains("\"owner\":\"false\""));
    }
}
