/*
 * Runs a full sync of subareas A and B, then publishes sequence 2 of A in the copied server data:
 * a new tile folder, a SQL insert of one more pole, and a raised seqMax. Once the app's stored
 * tile information shows seqMax 2, a second sync must report A as changed and fetch only the
 * 1-to-2 delta. Afterwards the search database and tiles must hold both the old data and the new.
 */
package rentavia.map.tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import static org.junit.Assert.assertTrue;

/** A full sync of A and B, then a delta once the server has a newer seq of A. */
@RunWith(RobolectricTestRunner.class)
public class MapSyncTest {
    @Test
    public void fullSyncThenDelta() throws Exception {
        Path data = Maps.copyData();
        Host host = Maps.launchAndSync();
        String status = host.request("GET", "http://pmapi/mapsynchronization/syncstatus", null).text();
        assertTrue(status, status.matches(".*\"A\":\\{[^}]*\"synchronizationStatus\":\"COMPLETE\".*")
                && status.matches(".*\"B\":\\{[^}]*\"synchronizationStatus\":\"COMPLETE\".*"));

        // Files under tiles/electric/A/2 form sequence 2 of subarea A on the server side.
        Path seq2 = data.resolve("tiles/electric/A/2");
        Files.createDirectories(seq2.resolve("tile_17000_10600"));
        Files.write(seq2.resolve("search_assets_A.sql"), ("INSERT INTO assets VALUES ('pole-A3', 'Pole A3', 'pole', "
                + "'{\"type\":\"Point\",\"coordinates\":[6.771,53.486]}')\n").getBytes(StandardCharsets.UTF_8));
        Files.write(seq2.resolve("tile_17000_10600/16_17000_10600.json"), "{\"tile\":\"16/17000/10600\"}".getBytes(StandardCharsets.UTF_8));
        Path info = data.resolve("sync/pm/tile_information.json");
        // Only seqMax is raised, by a text replace, and the rest of the file stays as it was.
        Files.write(info, new String(Files.readAllBytes(info), StandardCharsets.UTF_8).replace("\"seqMax\":1", "\"seqMax\":2").getBytes(StandardCharsets.UTF_8));
        // The app picks up the new tile information on its own, so the host is pumped until its
        // stored document shows seqMax 2.
        assertTrue(host.pumpUntil(() -> document(host).contains("\"seqMax\":2"), 30_000));

        assertTrue(Maps.sync(host, "A,B", Maps.RANGES).contains("\"A\":\"changed\""));
        String job = new String(Files.readAllBytes(new File(Maps.subareaDir(null, ""), "sync_job.json").toPath()), StandardCharsets.UTF_8);
        // The job names the delta archive from 1 to 2, not a full archive from 0.
        assertTrue(job, job.contains("electric.A.1-2.zip") && !job.contains("electric.A.0-2.zip"));
        String found = host.request("POST", "http://pmapi/mobiledb/searchtable",
                "{\"query\":\"SELECT * FROM assets WHERE kind = 'pole'\",\"idField\":\"id\",\"dbname\":\"search_assets\"}").text();
        // pole-A3 comes from the delta's SQL, while pole-A1 and pole-B1 remain from the full sync.
        assertTrue(found, found.contains("pole-A1") && found.contains("pole-A3") && found.contains("pole-B1"));
        Host.Answer tiles = host.request("GET", "http://pmapi/tiles?names=15_17000_10600.json,16_17000_10600.json", null);
        // The tile-names header lists both tiles, including the one added by the delta.
        assertTrue(tiles.headers.toString(), tiles.headers.get("tile-names").split(",").length == 2);
    }

    /**
     * Any failure, such as the document not existing yet, reads as empty text, so pumpUntil keeps
     * waiting.
     */
    private static String document(Host host) {
        try {
            return host.request("GET", "http://pmapi/db/pm/document/tile_information", null).text();
        } catch (Exception e) {
            return "";
        }
    }
}
