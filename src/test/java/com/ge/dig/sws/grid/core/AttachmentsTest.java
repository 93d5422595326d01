/*
 * Boots a host, signs in, and checks that the attachments service keeps files for an existing
 * document. A zip given by file: URL is unpacked under the returned attachments_path. A raw
 * request body is stored under its given name beside the earlier files.
 */
package com.ge.dig.sws.grid.core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A zip attached from a file: URL comes back unpacked, a raw body as its bytes. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    @Test
    public void attachmentsComeBackAsFiles() throws Exception {
        // A temporary zip with one entry, js/app.js holding "run();", is deleted when the JVM
        // exits.
        File zip = File.createTempFile("site", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("js/app.js"));
            out.write("run();".getBytes(StandardCharsets.UTF_8));
        }
        Host host = Host.launch(System.out, null);
        host.login("alice");
        // A "load file:" line means the boot reached a local web page; 60 s covers the first
        // sign-in.
        assertTrue(host.await("load file:", 60_000));
        // The document is created first, because attachments go on an existing document.
        assertEquals(201, host.request("POST", "http://pmapi/db/pm/document/site", "{\"text\":\"holder\"}").status);

        String attachments = "http://pmapi/db/pm/attachments/site";
        assertEquals(201, host.request("POST", attachments,
                "{\"url\":\"" + zip.toURI() + "\",\"contenttype\":\"application/zip\",\"name\":\"site.zip\"}").status);
        // The response names the folder the attachments live in, so the test reads files straight
        // from it.
        File unpacked = new File(new JSONObject(host.request("GET", attachments, null).text()).getString("attachments_path"));
        assertEquals("run();", read(new File(unpacked, "js/app.js")));

        // With no JSON body, content type and file name travel in the query string.
        assertEquals(201, host.request("POST", attachments + "?contenttype=text/plain&name=note.txt", "raw bytes").status);
        File files = new File(new JSONObject(host.request("GET", attachments, null).text()).getString("attachments_path"));
        assertEquals("raw bytes", read(new File(files, "note.txt")));
        // The zip's file is still there after the second post, so a new attachment adds to the
        // folder rather than replacing it.
        assertEquals("run();", read(new File(files, "js/app.js")));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
