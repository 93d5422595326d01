/*
 * Launches, syncs A and B, and checks three things: the subarea list and sync report both show A
 * and B at version 1; deleting B is refused with SUBAREA_NOT_REMOVABLE; deleting A removes its
 * folder and stops its tile being served, while B's folder stays.
 */
package rentavia.map.tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The synced subareas, their report, and deleting them; B is alice's and can't be deleted. */
@RunWith(RobolectricTestRunner.class)
public class SubareasTest {
    @Test
    public void listsReportsAndDeletes() throws Exception {
        Host host = Maps.launchAndSync();
        String list = host.request("GET", "http://pmapi/subareas", null).text();
        // The regex requires A before B and nonzero extracted and download sizes for A, and [^}]*
        // keeps each field check inside one subarea's object.
        assertTrue(list, list.matches("\\[\\{\"subareaId\":\"A\",\"seq\":1,[^}]*\"extractedSize\":[1-9]\\d*,[^}]*\"downloadSize\":[1-9]\\d*,"
                + "\"synchronizationStatus\":\"COMPLETE\",\"canBeDeleted\":true,[^}]*},\\{\"subareaId\":\"B\",\"seq\":1,[^}]*\"canBeDeleted\":false.*"));
        String report = host.request("GET", "http://pmapi/subareas/syncReport", null).text();
        assertTrue(report, report.matches("\\[\\{\"subareaId\":\"A\",\"clientVersion\":1,.*\\{\"subareaId\":\"B\",\"clientVersion\":1,.*"));

        // The refusal comes before any deletion, so B's folder must still exist at the end.
        Host.Answer refused = host.request("DELETE", "http://pmapi/subareas", "{\"subareas\":[\"B\"]}");
        assertEquals(400, refused.status);
        assertTrue(refused.text(), refused.text().contains("SUBAREA_NOT_REMOVABLE"));

        assertTrue(Maps.subareaDir(null, "A").isDirectory());
        assertEquals(200, host.request("DELETE", "http://pmapi/subareas", "{\"subareas\":[\"A\"]}").status);
        assertTrue(host.await("js subareaDeletionComplete({\"A\":{", 30_000));
        assertTrue(host.seen.stream().anyMatch(line -> line.startsWith("js subareaDeletionComplete") && line.contains("\"status\":\"SUCCESS\"")));
        assertFalse(Maps.subareaDir(null, "A").exists());
        // After the deletion, 15_17000_10600.json is no longer served: the tile-names header,
        // which TilesTest.split reads as the list of returned tiles, is empty.
        assertEquals("", host.request("GET", "http://pmapi/tiles?names=15_17000_10600.json", null).headers.get("tile-names"));
        assertTrue(Maps.subareaDir(null, "B").isDirectory());
    }
}
