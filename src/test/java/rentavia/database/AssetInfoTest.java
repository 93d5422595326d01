/*
 * After a map sync, asks the asset info route for three ids. The two known poles must come back
 * with their properties, while the unknown id and assets not asked for must be absent. The route's
 * version is read last.
 */
package rentavia.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import rentavia.map.tile.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The properties of assets from the synced search_AssetInfo_X.db of every subarea. */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTest {
    @Test
    public void givesPropertiesOfAssets() throws Exception {
        Host host = Maps.launchAndSync();
        // pole-Z9 is in none of the synced databases, so it is simply left out of the answer
        // without failing the request.
        String info = host.request("GET", "http://pmapi/assetinfo?ids=pole-A1,pole-B1,pole-Z9", null).text();
        assertTrue(info, info.contains("\"pole-A1\":{\"material\":\"wood\",\"heightMeters\":12,\"installed\":\"2011-05-03\"}")
                && info.contains("\"pole-B1\":{\"material\":\"concrete\"") && !info.contains("transformer") && !info.contains("Z9"));
        assertEquals("{\"version\":\"1\"}", host.request("GET", "http://pmapi/assetinfo/version", null).text());
    }
}
