/*
 * Enum singleton that finds or creates the data/data directory and caches it, using external
 * storage when it is writable and internal storage otherwise. getDataDir creates the directory on
 * first use and again whenever the cached directory no longer exists.
 */
package rentavia.common;

import java.io.File;

import rentavia.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MEDataDirectory {
    INSTANCE;
    private static final Logger log = LoggerFactory.getLogger(MEDataDirectory.class);
    private static final String DATA_DIR = "data" + File.separatorChar + "data";
    private File meDir;

    /**
     * External storage is used when writable, otherwise internal storage. mkdirs() also creates
     * the parent "data" directory if it does not exist.
     */
    private synchronized boolean createDataDir() {
        if (FileUtil.isExternalStorageWritable()) {
            meDir = FileUtil.getExternalFilesDir(DATA_DIR);
        } else {
            meDir = new File(FileUtil.getInternalFilesDir(), DATA_DIR);
        }
        return meDir.exists() || meDir.mkdirs();
    }

    public File getDataDir() {
        if (meDir == null || !meDir.exists()) {
            synchronized (MEDataDirectory.class) {
                if (meDir == null || !meDir.exists()) {
                    boolean isSuccess = createDataDir();
                    if (!isSuccess) {
                        log.error("Error while creating the ME data directory.");
                    }
                }
            }
        }
        // A failed creation is only logged, so the returned File may point at a directory that
        // does not exist.
        return  meDir;
    }
}
