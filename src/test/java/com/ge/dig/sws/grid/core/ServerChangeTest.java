/*
 * Switches the server through /mobentsettings/server to a second stub server, and checks that the
 * session stops, the first user's files are deleted, and login restarts against the new server.
 * After a second user has booted, wipeDeviceData is called directly and its callback result
 * awaited. The wipe must succeed and remove that user's directory too.
 */
package com.ge.dig.sws.grid.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import host.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A new server_hostname stops, wipes and restarts; MobileManager.wipeDeviceData. */
@RunWith(RobolectricTestRunner.class)
public class ServerChangeTest {
    @Test
    public void newServerWipesAndRestarts() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File user = new File(files, "alice");
        assertTrue(user.isDirectory());

        // A second instance serves the same stub data, so only its address differs.
        StubServer other = StubServer.start(new File(System.getProperty("stubserver.data")));
        assertEquals(200, host.request("PUT", "http://pmapi/mobentsettings/server", other.authority()).status);
        // The login page must now come from the new server's address.
        assertTrue(host.await("activity AuthenticationActivity https://" + other.authority(), 60_000));
        assertFalse(user.exists());
        host.login("bob");
        // A second completed start is the boot that followed the wipe.
        assertTrue(host.pumpUntil(() -> BootControlTest.starts(host) == 2, 60_000));

        // Holds the callback's result; null means it has not arrived yet, which the pump below
        // waits on.
        AtomicReference<Boolean> wiped = new AtomicReference<>();
        MobileManager.instance().wipeDeviceData((success, message) -> wiped.set(success));
        assertTrue(host.pumpUntil(() -> wiped.get() != null, 10_000));
        assertTrue(wiped.get());
        assertFalse(new File(files, "bob").exists());
    }
}
