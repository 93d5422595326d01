/*
 * Subscribes the page to three notification names, each with the script to call, then raises
 * memory and storage events on the main activity and through the host. Each event that fires must
 * appear in the host's log as a call of the matching script. A low-memory callback and a critical
 * trim both lead to the low-memory script. A low-storage broadcast leads to the disk script and to
 * one memory-usage report. The storage-ok broadcast repeats the disk script but must not produce a
 * second report.
 */
package com.ge.dig.sws.grid.core;

import android.content.ComponentCallbacks2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Low memory, trim memory and device storage reach a subscribed page; the memory checker runs with the SDK. */
@RunWith(RobolectricTestRunner.class)
public class MemoryStorageNotificationsTest {
    @Test
    public void memoryAndStorageReachThePage() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));
        for (String name : new String[] {"LowMemoryNotification", "DiskSpaceNotification", "MemoryUsageNotification"}) {
            // Each subscription answers 201.
            assertEquals(201, host.request("POST", "http://pmapi/notify/events/" + name, "{\"script\":\"on" + name + "\"}").status);
        }

        host.main.get().onLowMemory();
        host.main.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Both callbacks must produce the script, so the low-memory call is counted twice.
        assertTrue(host.pumpUntil(() -> host.seen.stream().filter(line -> line.equals("js onLowMemoryNotification({});")).count() == 2, 5_000));

        // true announces low storage to the app.
        host.storage(true);
        assertTrue(host.await("js onDiskSpaceNotification({});", 5_000));
        // the memory checker hears the storage broadcast and finds 2% free
        assertTrue(host.await("js onMemoryUsageNotification(", 5_000));
        // The report must carry exactly this free internal disk value.
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("js onMemoryUsageNotification(") && line.contains("\"diskInternalAvailable\":81920")));

        host.storage(false);
        assertTrue(host.pumpUntil(() -> host.seen.stream().filter(line -> line.equals("js onDiskSpaceNotification({});")).count() == 2, 5_000));
        // Gives the checker time to send a second report before counting.
        host.waitFor(500);
        // Only the low-storage broadcast may have produced a report.
        assertEquals(1, host.seen.stream().filter(line -> line.startsWith("js onMemoryUsageNotification(")).count());
    }
}
