/*
 * Checks at file level whether two user databases are stored encrypted. With the flag off, the raw
 * store files contain a posted text and an app name. After the flag is set and the databases are
 * closed, reads through the API still return the text, but neither string may appear in the files.
 * Clearing the flag and closing again brings the plain text back into the files. The holds helper
 * scans every regular file under a user's store directory for a string.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The configuration endpoint's flag encrypts the databases at their next opening, and decrypts them. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionAtRestTest {
    @Test
    public void theFlagEncryptsAndDecryptsTheStores() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        host.request("POST", "http://pmapi/db/pm/document/s1", "{\"text\":\"plain words\"}");
        // Baseline: both stores hold their text unencrypted before the flag is set.
        assertTrue(holds("pm", "plain words") && holds("hybridui", "referenceapp"));

        // The flag takes effect only at the next opening, hence the close right after it.
        Host.server().configuration.setProperty("encrypt.data.at.rest", "true");
        host.request("POST", "http://pmapi/db/close", null);
        // This read reopens the pm store under the new setting.
        assertTrue(host.request("GET", "http://pmapi/db/pm/document/s1", null).text().contains("plain words"));
        // Reading from the hybridui database makes it reopen too, so both stores have been through
        // an opening before the files are scanned.
        assertEquals(200, host.request("GET", "http://pmapi/db/hybridui/document/app-referenceapp_1", null).status);
        assertFalse(holds("pm", "plain words") || holds("hybridui", "referenceapp"));

        Host.server().configuration.setProperty("encrypt.data.at.rest", "false");
        host.request("POST", "http://pmapi/db/close", null);
        assertTrue(host.request("GET", "http://pmapi/db/pm/document/s1", null).text().contains("plain words"));
        assertTrue(holds("pm", "plain words"));
    }

    /** Whether a file of the user's database store holds the text. */
    static boolean holds(String database, String text) throws Exception {
        // The store is the directory user/v2/name.cblite2 under the app's files directory, with
        // the user fixed to the one the test logs in.
        Path store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "alice/v2/" + database + ".cblite2").toPath();
        List<Path> files;
        // The stream from Files.walk holds open directories and must be closed, hence
        // try-with-resources; the paths are collected first and read afterwards.
        try (Stream<Path> walk = Files.walk(store)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // ISO-8859-1 maps each byte to exactly one char, so any file decodes without error and
            // an ASCII text matches wherever its bytes appear.
            if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(text)) {
                return true;
            }
        }
        // No file held the text; a store with no regular files also ends here.
        return false;
    }
}
