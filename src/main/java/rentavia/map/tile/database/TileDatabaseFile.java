/*
 * Stores each tile as a plain file under one directory, which the constructor creates if it is
 * absent. Single reads and writes find the file through resolveTileFile, which rejects names whose
 * canonical path leaves that directory. The batch read calls the single read once per name and
 * logs failures instead of throwing. The zip write wraps the given stream and passes each inner
 * entry to the single write.
 */
package rentavia.map.tile.database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rentavia.common.Constants.MapSynchronizationService.Error;
import rentavia.common.RentaviaProperties;
import rentavia.util.PathUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDatabaseFile implements TileDatabase {

    private static final Logger log = LoggerFactory.getLogger(TileDatabaseFile.class);

    private String directoryName;

    /**
     * Missing parent directories are created along with the directory itself; if creation fails,
     * an IOException carrying the TILESYNC_0008 message with the absolute path is thrown.
     */
    public TileDatabaseFile(String directoryName) throws IOException {
        this.directoryName = directoryName;
        File directory = new File(directoryName);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException(Error.TILESYNC_0008.toString(directory.getAbsolutePath()));
            }
        }
    }

    /**
     * Returns null rather than an empty array when no file exists for the tile, so callers must
     * check for null; a name that escapes the directory throws from resolveTileFile.
     */
    public byte[] read(String tileName) throws IOException {
        byte[] bytes = null;
        File file = resolveTileFile(tileName);
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                IOUtils.copy(inputStream, outputStream,
                        RentaviaProperties.instance().getByteBufferSizeInBytes());
                outputStream.flush();
                bytes = outputStream.toByteArray();
            }
        }
        return bytes;
    }

    /**
     * A tile with no file still gets a key whose value is null, because HashMap accepts null
     * values; a name whose read throws is logged and left out. Example: for {"a","b"} where only
     * "a" exists, the result is {a=bytes, b=null}.
     */
    public Map<String, byte[]> read(Set<String> tileNames) {
        Map<String, byte[]> tiles = new HashMap<>();
        for (String tileName : tileNames) {
            try {
                tiles.put(tileName, read(tileName));
            } catch (IOException e) {
                log.error("Unable to retrieve tile: " + tileName, e);
            }
        }
        return tiles;
    }

    /**
     * An existing file is truncated and overwritten. The input stream is not closed here, because
     * IOUtils.copy leaves streams open, which lets the zip write keep reading later entries after
     * this call.
     */
    public File write(String tileName, InputStream inputStream) throws IOException {
        File file = resolveTileFile(tileName);
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException(Error.TILESYNC_0010.toString(file.getAbsolutePath()));
            }
        }
        try (OutputStream outputStream = new FileOutputStream(file)) {
            IOUtils.copy(inputStream, outputStream,
                    RentaviaProperties.instance().getByteBufferSizeInBytes());
        }
        return file;
    }

    @Override
    public Collection<File> write(boolean clearExistContent, ZipInputStream inputStream)
            throws IOException {
        List<File> files = new ArrayList<>();
        // Reading through the new wrapper consumes the bytes of the caller's current entry.
        inputStream = new ZipInputStream(inputStream); // the tile zip inside the current entry
        while (true) {
            ZipEntry entry = inputStream.getNextEntry();
            // A null entry marks the end of the inner zip; the collected files are returned as a
            // read-only list.
            if (entry == null) {
                return Collections.unmodifiableList(files);
            }
            // Entry names become tile names, so the directory check applies to each of them; an
            // IOException on any entry stops the loop and leaves the earlier files already
            // written.
            files.add(write(entry.getName(), inputStream));
            // Skips any unread bytes of the entry so the next getNextEntry starts at a clean
            // boundary.
            inputStream.closeEntry();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check. With directory "/tiles",
     * the name "../x" resolves to "/x" and throws. Path.startsWith compares whole name elements,
     * so "/tilesX/a" is also rejected.
     */
    private File resolveTileFile(String tileName) throws IOException {
        File file = new File(PathUtil.joinPath(directoryName, tileName));
        File base = new File(directoryName).getCanonicalFile();
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("Tile name resolves outside of tile directory: " + tileName);
        }
        return file;
    }

}
