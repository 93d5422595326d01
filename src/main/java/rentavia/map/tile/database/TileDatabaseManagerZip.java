/*
 * Shares one zip-backed tile database per directory among callers by counting references. get
 * reuses or creates the cached instance and increments its count. release decrements the count and
 * evicts the instance at zero. Both methods lock the map, so lookup, creation and count changes
 * happen as one step. Each successful get must be paired with exactly one release.
 */
package rentavia.map.tile.database;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rentavia.map.tile.utility.MapTileUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDatabaseManagerZip implements TileDatabaseManager {

    private static final Logger log = LoggerFactory.getLogger(TileDatabaseManagerZip.class);

    /**
     * Keyed by directory name; release removes entries using the instance's getDirectoryName(), so
     * that value must equal this key for eviction to work.
     */
    private final Map<String, TileDatabaseZip> tileDatabaseMap = new HashMap<>();

    public TileDatabase get(String gisName, String subareaId, String tileName) {
        TileDatabaseZip tileDatabase;
        synchronized (tileDatabaseMap) {
            String tileDatabaseDirectory =
                    MapTileUtility.getInstance().getDirectoryName(gisName, subareaId, tileName);
            tileDatabase = tileDatabaseMap.get(tileDatabaseDirectory);
            if (tileDatabase == null) {
                try {
                    tileDatabase = new TileDatabaseZip(tileDatabaseDirectory);
                    tileDatabaseMap.put(tileDatabaseDirectory, tileDatabase);
                } catch (IOException e) {
                    log.error("An io exception occurred while getting the tile database for subarea: "
                            + subareaId + " and tileName: " + tileName, e);
                }
            }
            if (tileDatabase != null) {
                tileDatabase.incrementReferences();
                return tileDatabase;
            }
            // On a construction failure nothing is cached, and the caller gets null.
            return null;
        }
    }

    public void release(TileDatabase tileDatabase) {
        TileDatabaseZip tileDatabaseZip = (TileDatabaseZip)tileDatabase;
        synchronized (tileDatabaseMap) {
            int references = tileDatabaseZip.decrementReferences();
            // Example: two gets raise the count to 1 and then 2; the first release lowers it to 1,
            // and the second lowers it to 0 and removes the entry, so the next get builds a fresh
            // instance.
            if (references <= 0) {
                tileDatabaseMap.remove(tileDatabaseZip.getDirectoryName());
            }            
        }
    }

}
