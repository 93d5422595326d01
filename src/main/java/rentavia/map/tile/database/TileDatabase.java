/*
 * Defines the storage contract for map tiles: read one tile's bytes or a batch of tiles by name,
 * write one tile from a stream, or write each entry of a zip stream as a tile.
 */
package rentavia.map.tile.database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

public interface TileDatabase {

    byte[] read(String fileName) throws IOException;

    Map<String, byte[]> read(Set<String> tileNames);

    File write(String fileName, InputStream inputStream) throws IOException;

    Collection<File> write(boolean clearExistContent, ZipInputStream inputStream) throws IOException;

}
