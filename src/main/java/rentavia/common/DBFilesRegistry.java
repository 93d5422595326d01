package rentavia.common;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class keeps track of all database files consumed by the adapter and their associated read write locks
 * to ensure thread safety, Keys of the map are the absolute file path as Path objects convert windows relative paths
 * to absolute paths
 */
public class DBFilesRegistry {
    private static final Logger log = LoggerFactory.getLogger(DBFilesRegistry.class);
    /**
     * Volatile is required for the double-checked locking below. Without it, another thread could
     * see a partly built instance.
     */
    private static volatile DBFilesRegistry instance;

    private final Map<Path, ReentrantReadWriteLock> dbFilesLocks = new ConcurrentHashMap<>();

    public static DBFilesRegistry getInstance() {
        // Reads the volatile field once on the fast path, so no lock is taken after creation.
        DBFilesRegistry result = instance;
        if (result == null) {
            synchronized (DBFilesRegistry.class) {
                result = instance;
                if (result == null) {
                    instance = result = new DBFilesRegistry();
                }
            }
        }
        return result;
    }

    @Nonnull
    public ReentrantReadWriteLock getFileLock(Path filePath) {
        // A null path throws NullPointerException here.
        log.info("retrieving lock for file at path: " + filePath.toAbsolutePath().toString());

        // toAbsolutePath does not normalise, so "a/../b.db" and "b.db" still map to different
        // locks.
        if (!filePath.isAbsolute()) {
            // if a path is relative, convert to absolute as windows relative paths and absolute paths
            // map to the same file and, thus, should map to the same read write locks
            filePath = filePath.toAbsolutePath();
        }
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one path share
        // one lock. Entries are never removed.
        return dbFilesLocks.computeIfAbsent(filePath, k -> new ReentrantReadWriteLock());
    }
}
