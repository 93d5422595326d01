package rentavia.map.tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of a sync: versions outside the range, a file the server marks .error, a checksum that doesn't match. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    @Test
    public void refusesAndReportsBadFiles() throws Exception {
        Path data = Maps.copyData();
        // a subarea whose sync file the server can't build: a folder where a tile should be
        Path broken = Files.createDirectories(data.resolve("tiles/electric/E/1/tile_17003_10600/15_17003_10600.json"));
        Host host = Maps.launch();

        String impossible = Maps.sync(host, "A", "&tdvRange=2-3&codvRange=1-1&sdvRange=1-1&mdvRange=1-1&aidvRange=1-1");
        assertTrue(impossible, impossible.matches("(?s).*js mapSynchronizationImpossible\\(\\{\"supportedVersions\":\\[\\{[^]]*\"shortName\":\"tdv\"[^]]*]}\\).*"));
        assertFalse(impossible, impossible.contains("\"A\":\"changed\""));

        String error = Maps.sync(host, "E", Maps.RANGES);
        assertTrue(error, error.matches("(?s).*js mapSynchronizationFailure\\(.*\"file\":\"electric.E.0-1.zip\".*\"errorCode\":\"TILESYNC_0002\".*"));

        // the server can build it now, but the pending sync job still holds the checksum it had before
        Files.delete(broken);
        String mismatch = Maps.sync(host, "E", Maps.RANGES);
        assertTrue(mismatch, mismatch.matches("(?s).*js mapSynchronizationFailure\\(.*\"errorCode\":\"TILESYNC_0001\".*"));
    }
}
