/*
 * Wipes local device data by first closing the Couchbase manager if it is set up, then deleting
 * stored preferences, the given directory and session cookies, and reporting the outcome through
 * the callback. If the close fails, nothing is deleted and the callback gets false with the close
 * failure text. An IOException while deleting also gives false, with the wipe error prefix and the
 * exception message.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CookieStorage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class WipeDeviceDataAction implements MobileManager.OnWipeDeviceDataAction {
    private final String WIPE_ERROR = "Error wiping device data : ";
    private final String UNABLE_TO_CLOSE_CB = "Unable to close Couchbase : ";
    private final File directory;
    private final DBManager couchbaseDBManager;

    public WipeDeviceDataAction(File directory) {
        this.directory = directory;
        couchbaseDBManager = IxnozoCouchbaseManager.defaultInstance();
    }

    @Override
    public void action(final CookieStorage cookieStorage, final WipeDeviceDataCallback callback) {
        // A manager that was never set up has nothing to close, so the wipe runs at once.
        if (!couchbaseDBManager.isManagerSetup()) {
            wipeDeviceData(cookieStorage, callback);
            return;
        }

        // The wipe runs from this completion callback, and only after a successful close.
        couchbaseDBManager.close(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure error) {
                if (success)
                {
                    wipeDeviceData(cookieStorage, callback);
                } else {
                    String msg = "OnWipeDeviceDataAction: " + UNABLE_TO_CLOSE_CB  + DBTaskFailure.toString(error);
                    IxnozoSDKLogger.error(msg);
                    callback.onComplete(false, msg);
                }
            }
        });
    }

    private void wipeDeviceData(CookieStorage cookieStorage, WipeDeviceDataCallback callback) {
        try {
            ConfigurationPreferences configurationPreferences = IxnozoMobileConfiguration.ConfigurationPreferencesProvider;
            if (null != configurationPreferences) {
                configurationPreferences.deleteAllPreferences();
            }

            // A null directory skips file deletion, but preferences and cookies are still cleared.
            if (directory != null)
                FileUtils.deleteDirectory(directory);

            if (cookieStorage != null)
                cookieStorage.clearSessionCookies();

            callback.onComplete(true, null);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, WIPE_ERROR, e);
            callback.onComplete(false, WIPE_ERROR + e.getMessage());
        }
    }
}
