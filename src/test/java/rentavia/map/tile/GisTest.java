/*
 * Rewrites the copied sync data so that tile_information lists two GIS, electric and gas. It then
 * sets the app to file tile databases with per-GIS endpoints before launching and syncing. The
 * test checks that the v6 tile, search and asset info routes each keep one GIS's data apart from
 * the other's.
 */
package rentavia.map.tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tiles, search tables and asset info on the v6 routes: two GIS in tile_information, file tile databases. */
@RunWith(RobolectricTestRunner.class)
public class GisTest {
    @Test
    public void servesEachGis() throws Exception {
        Path data = Maps.copyData();
        // The same tile info block is used for both GIS entries.
        String info = "{\"seqMin\":1,\"seqMax\":1,\"mdv\":1,\"tdv\":1,\"codv\":1,\"sdv\":1,\"aidv\":1,\"timestamp\":1767225600000}";
        Files.write(data.resolve("sync/pm/tile_information.json"), ("{\"gisList\":[{\"gisName\":\"electric\",\"tileInfo\":" + info
                + "},{\"gisName\":\"gas\",\"tileInfo\":" + info + "}]}").getBytes(StandardCharsets.UTF_8));
        // The settings are written before launchAndSync so the launched app reads them. Each
        // endpoint carries a {gisName} part.
        Maps.settings("tile_database_type", "file",
                "subareas_with_sync_files_service_endpoint", "/service/tiles/{gisName}/subareas",
                "retrieve_sync_files_service_endpoint", "/service/tiles/{gisName}/files");
        Host host = Maps.launchAndSync();

        // The order of the list is not fixed, so the pattern accepts either order.
        assertTrue(host.request("GET", "http://pmapi/tiles/v6/gisnames", null).text().matches("\\{\"gisList\":\\[\"(electric\",\"gas|gas\",\"electric)\"]}"));
        String gas = TilesTest.split(host.request("GET", "http://pmapi/tiles/v6/gas?names=15_17000_10600.json", null));
        // The gas tile at these coordinates holds the gas valve and none of the electric poles.
        assertTrue(gas, gas.contains("valve-G1") && !gas.contains("pole-A1"));
        String electric = TilesTest.split(host.request("GET", "http://pmapi/tiles/v6/electric?names=15_17000_10600.json,15_17002_10600.json", null));
        assertTrue(electric, electric.contains("pole-A1") && electric.contains("pole-B1"));

        String found = host.request("POST", "http://pmapi/mobiledb/v6/gas/searchtable",
                "{\"query\":\"SELECT * FROM assets\",\"idField\":\"id\",\"dbname\":\"search_assets\"}").text();
        assertTrue(found, found.contains("\"id\":\"valve-G1\"") && !found.contains("pole"));
        // Only valve-G1 is answered. pole-A1 is electric, so the gas route leaves it out.
        assertEquals("{\"valve-G1\":{\"diameterMm\":150,\"pressureBar\":4,\"installed\":\"2008-07-14\"}}",
                host.request("GET", "http://pmapi/assetinfo/v6/gas?ids=valve-G1,pole-A1", null).text());
    }
}
