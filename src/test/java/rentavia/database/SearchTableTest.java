/*
 * After a map sync, checks that the subarea's synced SQL script has been run into a database file
 * and removed. It then queries that database for poles through the search route and reads the
 * route's version.
 */
package rentavia.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import host.Host;
import rentavia.map.tile.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The synced search_assets_X.sql ran into search_assets_X.db, which a query searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchTableTest {
    @Test
    public void searchesSyncedTables() throws Exception {
        Host host = Maps.launchAndSync();
        File dir = Maps.subareaDir(null, "A");
        // The .sql file is gone and the .db file is not empty, so the script ran and was removed.
        assertFalse(new File(dir, "search_assets_A.sql").exists());
        assertTrue(new File(dir, "search_assets_A.db").length() > 0);

        String found = host.request("POST", "http://pmapi/mobiledb/searchtable",
                "{\"query\":\"SELECT * FROM assets WHERE kind = 'pole'\",\"idField\":\"id\",\"dbname\":\"search_assets\"}").text();
        // Rows come from both subareas. The name is form-encoded with + for the space, and the
        // geometry column comes back as a GeoJSON object rather than a string.
        assertTrue(found, found.contains("{\"id\":\"pole-A1\",\"name\":\"Pole+A1\",\"kind\":\"pole\",\"geometry_geojson\":{\"type\":\"Point\",\"coordinates\":[6.7702,53.485]}}")
                && found.contains("\"id\":\"pole-B1\"") && !found.contains("transformer"));
        assertEquals("{\"version\":1}", host.request("GET", "http://pmapi/mobiledb/version", null).text());
    }
}
