/*
 * Routes tile database requests by file type. Search and other files go to the search manager, and
 * every other type goes to a file-backed or zip-backed manager chosen once from the configured
 * tile database type. Release dispatches on the runtime class of the database instead, sending
 * search databases back to the search manager. If the configured type is missing or unrecognised,
 * the tile manager stays null, and get returns null for non-search tiles.
 */
package rentavia.map.tile.database;

import rentavia.common.RentaviaProperties;
import rentavia.map.tile.model.FileType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDatabaseManagerImpl implements TileDatabaseManager {

	private static final String TILE_DATABASE_TYPE_FILE = "file";
	private static final String TILE_DATABASE_TYPE_ZIP = "zip";
	/**
	 * Read once when the class is initialised, so changes to the property after that point do not
	 * affect new instances.
	 */
	private static final String TILE_DATABASE_TYPE =
	            RentaviaProperties.instance().getTileDatabaseType();

	private static final Logger log = LoggerFactory.getLogger(TileDatabaseManagerImpl.class);

	private TileDatabaseManager tileDatabaseManagerInstance;

	private TileDatabaseManager tileDatabaseManagerSearchInstance =
	        new TileDatabaseManagerSearch();

	public TileDatabaseManagerImpl() {
	    String tileDatabaseType = TILE_DATABASE_TYPE;
        if (tileDatabaseType != null) {
            // The comparison ignores case, so "ZIP" or "Zip" also selects the zip manager.
            if (tileDatabaseType.equalsIgnoreCase(TILE_DATABASE_TYPE_ZIP)) {
                tileDatabaseManagerInstance = new TileDatabaseManagerZip();
            } else if (tileDatabaseType.equalsIgnoreCase(TILE_DATABASE_TYPE_FILE)) {
                tileDatabaseManagerInstance = new TileDatabaseManagerFile();
            } else {
                log.error("Invalid tile database type: " + tileDatabaseType);
            }
        } else {
            log.error("Tile database type not set");
        }
	}

    @Override
    public TileDatabase get(String gisName, String subareaId, String tileName) {
        switch (FileType.fromFileName(tileName)) {
            case SEARCH:
            case OTHER:
                if (tileDatabaseManagerSearchInstance != null) {
                    return tileDatabaseManagerSearchInstance.get(gisName, subareaId, tileName);
                }
                break;
            // Every file type other than SEARCH and OTHER is handled by the configured tile
            // manager.
            default:
                if (tileDatabaseManagerInstance != null) {
                    return tileDatabaseManagerInstance.get(gisName, subareaId, tileName);
                }
                break;
        }
        // Reached only when the manager chosen for this file type is absent.
        return null;
    }

    @Override
    public void release(TileDatabase tileDatabase) {
        // Release decides by the class of the database object, not by tile name, so a database
        // must go back to the same kind of manager that created it.
        if (tileDatabase instanceof TileDatabaseSearch) {
            if (tileDatabaseManagerSearchInstance != null) {
                tileDatabaseManagerSearchInstance.release(tileDatabase);
            } else {
                log.error("Attempted to release search database, "
                          + "but search database manager does not exist");
            }
        } else {
            if (tileDatabaseManagerInstance != null) {
                tileDatabaseManagerInstance.release(tileDatabase);
            } else {
                log.error("Attempted to release tile database, "
                        + "but tile database manager does not exist");
            }
        }
    }

}
