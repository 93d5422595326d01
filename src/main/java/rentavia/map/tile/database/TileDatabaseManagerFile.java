/*
 * Builds a new file-backed tile database on every request, in the directory that the map tile
 * utility derives from the GIS name, subarea and tile name. Nothing is cached, so release has
 * nothing to do.
 */
package rentavia.map.tile.database;

import java.io.IOException;

import rentavia.map.tile.utility.MapTileUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDatabaseManagerFile implements TileDatabaseManager {

    private static final Logger log = LoggerFactory.getLogger(TileDatabaseManagerFile.class);

    public TileDatabase get(String gisName, String subareaId, String tileName) {
        String tileDatabaseDirectory =
                MapTileUtility.getInstance().getDirectoryName(gisName, subareaId, tileName);
        try {
            return new TileDatabaseFile(tileDatabaseDirectory);
        } catch (IOException e) {
            log.error("An io exception occurred while getting the tile database for subarea: "
                    + subareaId + " and tileName: " + tileName, e);
            // A failure to create the directory is logged and turned into null, so callers must
            // check the result.
            return null;
        }
    }

    public void release(TileDatabase tileDatabase) {}

}
