package com.ge.dig.sws.grid.platform;

import java.io.IOException;

public interface PMAssetsManager {

    /**
     * Checks the presence of a file in the assets folder
     * @param filePath File Path
     * @return true if present otherwise false
     */
    public boolean isFilePresent(String filePath);

    /**
     * Copies the files from asset to app data
     * @param sourcePath Source path
     * @param destPath Destination Path
     * @param cb {@link AssetsCallback}
     */
    public void copyAssets(final String sourcePath, final String destPath, final AssetsCallback cb);

    /**
     * Removes the files that has been copied
     * @param sourcePath Source path
     * @param cb {@link AssetsCallback}
     */
    public void removeAssets(final String sourcePath, final AssetsCallback cb);

    /**
     * Copy and removal report their result here rather than through a return value, with the
     * IOException for a failure.
     */
    interface AssetsCallback {
        void onComplete(boolean isSuccess, IOException error);
    }
}
