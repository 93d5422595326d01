/*
 * Boots against a copy of the stub server data whose app document has been removed and checks that
 * the error page appears. A restart then asks for login, and pressing back there cancels the boot
 * without a second error page.
 */
package com.ge.dig.sws.grid.core;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The boot's error paths: no app document on the server, a login left with back. */
@RunWith(RobolectricTestRunner.class)
public class BootErrorsTest {
    @Test
    public void missingAppDocumentAndDeclinedLogin() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        // The data is copied to a temporary folder, so deleting the app document leaves the shared
        // stub data untouched.
        FileUtils.copyDirectory(new File(System.getProperty("stubserver.data")), data);
        assertTrue(new File(data, "sync/hybridui/app-referenceapp_1.json").delete());
        // The property is pointed at the copy before launch, so the host's server reads the
        // reduced data.
        System.setProperty("stubserver.data", data.getPath());
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("load file:") && line.contains(
                "SeriousError.html?e=500 :Error while PM boot: Database errorUnable to find app document in db!")));

        assertEquals(200, host.request("POST", "http://pmapi/boot/restart", null).status);
        // The restart opens a second AuthenticationActivity.
        assertTrue(host.pumpUntil(() -> host.seen.stream().filter(line -> line.startsWith("activity AuthenticationActivity")).count() == 2, 60_000));
        host.back();
        assertTrue(host.await("activity finished AuthenticationActivity 2", 10_000));
        // the cancelled boot waits for a new start: no second error page
        host.waitFor(2000);
        // With the login left, the auth endpoint answers 404.
        assertEquals(404, host.request("GET", "http://pmapi/auth", null).status);
        // Exactly one error page line, from the first boot.
        assertEquals(1, host.seen.stream().filter(line -> line.contains("SeriousError")).count());
    }
}
