/*
 * Launches and syncs A and B, then fetches two tiles in one request and decodes the body with
 * split. It also checks that tdv, codv and mdv each report version 1 and that the GIS list is
 * empty.
 */
package rentavia.map.tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tiles of two subareas from the zip tile databases, and the version endpoints. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    @Test
    public void servesSyncedTiles() throws Exception {
        Host host = Maps.launchAndSync();
        Host.Answer tiles = host.request("GET", "http://pmapi/tiles?names=15_17000_10600.json,15_17002_10600.json", null);
        assertEquals(200, tiles.status);
        String body = split(tiles);
        assertTrue(body, body.contains("15_17000_10600.json={\"type\":\"FeatureCollection\",\"tile\":\"15/17000/10600\"")
                && body.contains("15_17002_10600.json={\"type\":\"FeatureCollection\",\"tile\":\"15/17002/10600\""));
        for (String version : new String[] {"tdv", "codv", "mdv"}) {
            assertEquals("{\"version\":1}", host.request("GET", "http://pmapi/tiles/version/" + version, null).text());
        }
        assertEquals("{\"gisList\":[]}", host.request("GET", "http://pmapi/tiles/v6/gisnames", null).text());
    }

    /** name=tile per tile: the tile-names header names the length-prefixed tiles of the body in order. */
    static String split(Host.Answer tiles) {
        ByteBuffer body = ByteBuffer.wrap(tiles.body);
        StringBuilder out = new StringBuilder();
        // Each name in the header pairs with the next block of the body: a 4-byte length read by
        // getInt in ByteBuffer's default big-endian order, then that many UTF-8 bytes.
        for (String name : tiles.headers.get("tile-names").split(",")) {
            byte[] tile = new byte[body.getInt()];
            body.get(tile);
            out.append(name).append('=').append(new String(tile, StandardCharsets.UTF_8)).append('\n');
        }
        // Bytes left after the last named tile fail the test, so the header and the body must
        // agree on the number of tiles.
        assertEquals(0, body.remaining());
        return out.toString();
    }
}
