package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.PlatformContext;
import com.ge.dig.sws.grid.util.FileAndStreamFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages a cached record of a User Session. Data persisted to disk is stored in a JSON file in the specified directory.
 */
class CachedUserManager {

    /**
     * Name of the single cache file kept in the cache directory.
     */
    private static final String LAST_AUTH_USER_CACHE = "lastAuthUserCache.json";
    private UserSession userSession;
    private File cachedUserInfoDirectory;
    FileAndStreamFactory fileAndStreamFactory;

    /**
     * {@link CachedUserManager#CachedUserManager(FileAndStreamFactory, File)}
     */
    CachedUserManager(PlatformContext context) {
        this(new FileAndStreamFactory(), context);
    }

    /**
     * {@link CachedUserManager#CachedUserManager(FileAndStreamFactory, File)}
     */
    CachedUserManager(File directory) {
        this(new FileAndStreamFactory(), directory);
    }

    /**
     * Creates a new object, directory is set to the applicationContext file directory.
     */
    CachedUserManager(FileAndStreamFactory fileAndStreamFactory, PlatformContext context) {
        this(fileAndStreamFactory, context.getFilesDir());
    }

    /**
     * Creates a new object loading any previously stored UserSessions.
     */
    CachedUserManager(FileAndStreamFactory fileAndStreamFactory, File directory) {
        // The factory must be set before the directory, because setting the directory reads the
        // cache through it.
        this.fileAndStreamFactory = fileAndStreamFactory;
        setCachedUserInfoDirectory(directory);
    }

    /**
     * {@link UserSession#getUserName()}
     */
    String getUserName() {
        UserSession userSession = getUserSession();
        return userSession == null ? null : userSession.getUserName();
    }

    /**
     * Getter for the UserSession currently stored in memory, if there is none it will attempt to load from a cache.
     * @return the stored UserSession, Cache or null
     */
    UserSession getUserSession() {
        // A missing or unreadable cache leaves this null, so each call tries the disk again.
        if (userSession == null) {
            reloadFromCache();
        }
        return userSession;
    }

    /**
     * Saves the userSession to disk and replaces the UserSession stored in memory
     * @param userSession UserSession to save to disk
     * @return returns true if the userSession has been successfully stored, false otherwise.
     */
    boolean saveUserSessionToCache(UserSession userSession) {
        // Memory is replaced only after the write succeeds, so a failed save keeps the previous
        // session. The argument must not be null.
        boolean result = writeCacheUserInfoToDisk(cachedUserInfoDirectory, userSession.getUserInfo());
        if(result) {
            this.userSession = userSession;
        }
        return result;
    }

    /**
     * Deletes stored UserSessions from disk and from memory.
     * @return true if a stored UserSession was deleted from disk, false otherwise
     */
    boolean removeStoredUserSessionFromCache() {
        // delete returns false when no file exists, and in that case the session held in memory is
        // kept.
        boolean result = fileAndStreamFactory.loadFileFromFileDirectory(cachedUserInfoDirectory, LAST_AUTH_USER_CACHE).delete();
        if (result) {
            userSession = null;
        }
        return result;
    }

    private void reloadFromCache() {
        userSession = loadCachedUserSession(cachedUserInfoDirectory);
    }

    private UserSession loadCachedUserSession(File cachedUserInfoDirectory) {
        JSONObject userInfo = loadCachedUserInfoJSON(cachedUserInfoDirectory);
        if (userInfo == null) {
            return null;
        }

        return new UserSession(userInfo);
    }

    private JSONObject loadCachedUserInfoJSON(File cachedUserInfoDirectory) {
        JSONObject result = null;
        BufferedReader r = null;
        try {
            StringBuilder total = new StringBuilder();
            // Lines are joined without separators. JSON forbids raw line breaks inside strings, so
            // the parse is unaffected. An empty file fails to parse and yields null.
            r = fileAndStreamFactory.createBufferedReaderFromFile(cachedUserInfoDirectory, LAST_AUTH_USER_CACHE);
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            result = new JSONObject(total.toString());
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "Invalid JSON, unable to read user cache.", e);
        } catch (FileNotFoundException e) {
            IxnozoSDKLogger.error(this, "User cache file not found, unable to read user cache.", e);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Unable to read user cache.", e);
        } finally {
            // Closing happens in finally so the reader is released on every failure path.
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {

                IxnozoSDKLogger.error(this, "Error closing user cache file.", e);
            }
        }
        return result;
    }

    private boolean writeCacheUserInfoToDisk(File storageDirectory, JSONObject json) {
        File file = fileAndStreamFactory.loadFileFromFileDirectory(storageDirectory, LAST_AUTH_USER_CACHE);
        PrintWriter pr = null;
        boolean result = false;
        try {
            // Creates the cache directory if it is absent; the result of mkdirs is not checked.
            file.getParentFile().mkdirs();
            pr = fileAndStreamFactory.createPrintWriter(file, "UTF-8");
            pr.write(json.toString());
            result = !pr.checkError();
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Unable to save user cache.", e);
        } finally {
            if (pr != null) {
                pr.close();
            }

        }
        return result;
    }

    private void setCachedUserInfoDirectory(File cachedUserInfoDirectory) {
        this.cachedUserInfoDirectory = cachedUserInfoDirectory;
        reloadFromCache(); // Attempt to load the cached user info on the new directory
    }
}
