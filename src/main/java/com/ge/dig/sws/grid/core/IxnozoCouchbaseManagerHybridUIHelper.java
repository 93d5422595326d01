package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.PMAssetsManager;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class IxnozoCouchbaseManagerHybridUIHelper {
    private static final String HYBRID_UI_DATABASE_SOURCE_VERSION = "hybridUI_database_source_version";
    private static final String VERSION_NAME = "0.0.0";
    /**
     * assetsManager and preferences must be assigned before copyDatabase runs. Nothing in this
     * class assigns them.
     */
    static PMAssetsManager assetsManager;
    static UserSettingsPreference preferences;
    static final String DB_EXTENSION = ".cblite2";

    /**
     *
     * @param databaseName must be a valid database name.
     * @return true if copied the database or the database contents are updated or throws exception
     * @throws IOException if waiting for the copy is interrupted or the copy fails
     */
    static boolean copyDatabase(String databaseName) throws IOException {

        //No need to copy if the hybridUI database version is same as the container's version name
        if (getVersionName().equals(getCachedVersionName())) {
            // Both versions default to 0.0.0. With no container version and nothing cached, no
            // copy is ever made.
            IxnozoSDKLogger.debug(IxnozoCouchbaseManager.class.getName(), "No need to copy hybridUI db as the version is matching.");
            return true;
        }

        //Only copy if the asset is present.
        if (!assetsManager.isFilePresent(databaseName + DB_EXTENSION)) {
            IxnozoSDKLogger.debug(IxnozoCouchbaseManager.class.getName(), "Not copying hybridUI db as assets is missing the " + databaseName);
            // true is returned even though nothing was copied.
            return true;
        }

        // This blocks the calling thread until the copy callback counts down the latch.
        CountDownLatch latch = new CountDownLatch(1);
        // CopyDB always removes and copies defaultHybridUIDatabaseName. databaseName is used only
        // for the asset check and the logs.
        CopyDB copyDB = new CopyDB(latch, PlatformImpl.getInstance().context());

        new Thread(copyDB).start();

        // Waiting until copy db finished running.
        Boolean isSuccess = true;
        try {
            latch.await();
        } catch (InterruptedException e) {
            IxnozoSDKLogger.error(IxnozoCouchbaseManager.class.getName(), databaseName + ": Error on waiting for a latch!", e);
            // The interruption is rethrown as an IOException that carries only the message.
            throw new IOException(e.getLocalizedMessage());
        }

        if (!copyDB.isSuccess()) {
            throw copyDB.getException();
        }
        // Always true at this point. Failures leave via the throw above.
        return isSuccess;
    }

    /**
     * Caches the version name that will be used compare the version with latest version
     * from the ixnozo mobile container's version.
     *
     * @param versionName version name to cache
     */
    private static void cacheVersionName(String versionName) {
        preferences.setPreference(HYBRID_UI_DATABASE_SOURCE_VERSION, versionName);
    }

    /**
     * Method returns the version name so the user can use it for logging or compare the value
     * with the cachedVersion name.
     *
     * @return container version name OR 0.0.0 as default.
     */
    private static String getVersionName() {
        String versionName = VERSION_NAME;
        VersionInfo versionInfo = new VersionInfo();
        Map<String, String> allVersions = versionInfo.getAllVersions();
        if (allVersions.containsKey("container_version_name")) {
            versionName = allVersions.get("container_version_name");
        }
        IxnozoSDKLogger.trace(IxnozoCouchbaseManager.class.getName(), "App container version is: " + versionName);
        return versionName;
    }

    /**
     * Returns the cached version name.
     *
     * @return cached version name OR 0.0.0 as default.
     */
    private static String getCachedVersionName() {
        Object cachedversion = preferences.getPreference(HYBRID_UI_DATABASE_SOURCE_VERSION);

        // A value that is not a String counts as never cached.
        if (cachedversion == null || !(cachedversion instanceof String)) {
            return VERSION_NAME;
        }

        return cachedversion.toString();
    }

    /**
     * This class handles the copying of hybridUI database asset to the application's primary
     * directory.
     */
    static class CopyDB implements Runnable {
        private final CountDownLatch copyDBLatch;
        private final PlatformContext context;
        /**
         * Stays false unless the copy callback reports success.
         */
        private boolean isSuccess = false;
        private IOException exception = null;

        public CopyDB(CountDownLatch copyDBLatch, PlatformContext context) {
            this.copyDBLatch = copyDBLatch;
            this.context = context;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public IOException getException() {
            return exception;
        }

        public void setException(IOException exception) {
            this.exception = exception;
        }


        public void run() {
            final File filesDir = context.getFilesDir();

            // assets copy callback sets the status so the caller can act on the status.
            final PMAssetsManager.AssetsCallback copyAssetsCallback = new PMAssetsManager.AssetsCallback() {
                public void onComplete(boolean isSuccess, IOException exception) {
                    IxnozoSDKLogger.trace(this, "assets copy status: " + isSuccess);
                    setSuccess(isSuccess);
                    setException(exception);
                    // The latch is released before the version is cached, so copyDatabase can
                    // return before the cache write happens.
                    copyDBLatch.countDown();

                    //At this point the new version of the database is copied so lets cache
                    //the version so its easy to compare later on.
                    if (isSuccess) {
                        // The version is cached only after a successful copy, so a failed copy is
                        // retried on the next call.
                        cacheVersionName(getVersionName());
                    }
                }
            };

            // assets remove callback triggers the assets copy method.
            PMAssetsManager.AssetsCallback removeAssetsCallback = new PMAssetsManager.AssetsCallback() {
                public void onComplete(boolean isSuccess, IOException exception) {
                    if (!isSuccess) {
                        IxnozoSDKLogger.warning(this,
                                "Unable to delete old database! Never mind, I'll continue the rest of the process.",
                                exception);
                    }

                    // The copy runs even when the old database could not be deleted.
                    assetsManager.copyAssets(IxnozoMobileConfiguration.defaultHybridUIDatabaseName + DB_EXTENSION, filesDir.getAbsolutePath(), copyAssetsCallback);
                }
            };

            // The old copy is removed first, and the copy starts from the remove callback. The
            // separator is added so the file name does not merge with the directory name.
            assetsManager.removeAssets(
                    URLUtil.addSeperatorAtTheEnd(filesDir.getAbsolutePath())
                            + IxnozoMobileConfiguration.defaultHybridUIDatabaseName + DB_EXTENSION
                    , removeAssetsCallback);
        }
    }
}
