/*
 * Hands out a tile database for a given tile and takes it back after use.
 */
package rentavia.map.tile.database;

public interface TileDatabaseManager {

    TileDatabase get(String gisName, String subareaId, String tileName);

    void release(TileDatabase tileDatabase);

}
