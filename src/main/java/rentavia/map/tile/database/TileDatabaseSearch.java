/*
 * Write-only store for search files in one directory, which the constructor creates if it is
 * absent. A single-file write holds the write lock that the shared file registry returns for that
 * file's path, so it waits for any other holder of that lock. Single reads and zip writes throw an
 * IOException with TILESYNC_0011, and the batch read logs an error and returns an empty map.
 */
package rentavia.map.tile.database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipInputStream;

import rentavia.common.Constants.MapSynchronizationService.Error;
import rentavia.common.DBFilesRegistry;
import rentavia.common.RentaviaProperties;
import rentavia.util.PathUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDatabaseSearch implements TileDatabase {

    private static final Logger log = LoggerFactory.getLogger(TileDatabaseSearch.class);
    /**
     * One registry instance is shared by every search database through this static field.
     */
    private static final DBFilesRegistry dbFileRegistry = DBFilesRegistry.getInstance();
    
    private String directoryName;

    public TileDatabaseSearch(String directoryName) throws IOException {
        this.directoryName = directoryName;
        File directory = new File(directoryName);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException(Error.TILESYNC_0008.toString(directory.getAbsolutePath()));
            }
        }
    }

    @Override
    public byte[] read(String tileName) throws IOException {
        throw new IOException(Error.TILESYNC_0011.toString());
    }

    /**
     * Returns an empty map instead of throwing, so batch callers see no tiles at all.
     */
    @Override
    public Map<String, byte[]> read(Set<String> tileNames) {
        log.error("Unsupported on search database");
        return new HashMap<>();
    }

    @Override
    public File write(String tileName, InputStream inputStream) throws IOException {
        File file = new File(PathUtil.joinPath(directoryName, tileName));
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException(Error.TILESYNC_0010.toString(file.getAbsolutePath()));
            }
        }
        // The lock is taken only after the file exists, so creating the file happens outside the
        // lock.
        ReentrantReadWriteLock lock = dbFileRegistry.getFileLock(file.toPath());
        lock.writeLock().lock();
        // Opening without append truncates the file, so it holds only the newly copied bytes.
        try (OutputStream outputStream = new FileOutputStream(file, false)) {
            IOUtils.copy(inputStream, outputStream,
                    RentaviaProperties.instance().getByteBufferSizeInBytes());
        } finally {
            lock.writeLock().unlock();
        }
        return file;
    }

    @Override
    public Collection<File> write(boolean clearExistContent, ZipInputStream inputStream) throws IOException {
        throw new IOException(Error.TILESYNC_0011.toString());        
    }

}
