/*
 * Builds a new search database on every request, in the subarea's directory under the GIS parent
 * directory path. The tile name appears only in the error log. Nothing is cached, so release has
 * nothing to do.
 */
package rentavia.map.tile.database;

import java.io.IOException;

import rentavia.map.tile.utility.MapTileUtility;
import rentavia.util.PathUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDatabaseManagerSearch implements TileDatabaseManager {

    private static final Logger log = LoggerFactory.getLogger(TileDatabaseManagerSearch.class);

    @Override
    public TileDatabase get(String gisName, String subareaId, String tileName) {
        String directoryName = PathUtil.joinPath(
                MapTileUtility.getInstance().getParentDirectoryPath(gisName), subareaId);
        try {
            return new TileDatabaseSearch(directoryName);
        } catch (IOException e) {
            log.error("An io exception occurred while getting search database: " + tileName
                    + " for subarea: " + subareaId, e);
            // Failure is logged and returned as null, so callers must check the result.
            return null;
        }
    }

    @Override
    public void release(TileDatabase tileDatabase) {}

}
