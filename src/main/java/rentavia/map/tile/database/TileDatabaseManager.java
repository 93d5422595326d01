package rentavia.map.tile.database;

public interface TileDatabaseManager {

    TileDatabase get(String rootDirectory, String persoid, String tileName);

    void release(TileDatabase tileDatabase);

}
