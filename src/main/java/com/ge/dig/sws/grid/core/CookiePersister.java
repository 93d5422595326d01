package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Saves persistent cookies from a store to a file with Java serialization and reads them back.
 * Saves are debounced by writeDelay.
 */
class CookiePersister {
    
    private Timer timer;
    private File storagePath;
    /**
     * Milliseconds of quiet after the last persistCookies call before writing. Three calls 400 ms
     * apart give one write about 1000 ms after the third.
     */
    protected long writeDelay = 1000;
    
    private List<HttpCookie> lastCookies;
    
    public CookiePersister(File storagePath) {
        this.storagePath = storagePath;
    }
    
    protected static File getStoragePath() {
        
        // Save it to our sandbox
        String dir = System.getProperty("user.dir");
        // The directory is created under the working directory. A mkdirs failure is not checked,
        // so a later write fails with an IOException that is only logged.
        File path = new File(dir, "data/data/com.couchbase.lite.test/files/pm/");
        path.mkdirs();
        
        File result = new File(path, "/cookies.pm");
        return(result);
    }
    
    public CookiePersister() {
        this(getStoragePath());
    }
    
    /**
     * Saves cookies to the persistent store. This won't actually write anything unless the
     * write delay has elapsed. Each time this method is called the delay is restarted. The write delay allows many
     * cookies to be set in a row without constantly having to write the file to storage, which is slow.
     * 
     * Call {@link #persistCookiesWithoutDelay(CookieStore)} to save immediately.
     * @param cookieStore
     */
    public void persistCookies(final CookieStore cookieStore){
        // The task captures this call's store, so the store from the most recent call is the one
        // written.
        TimerTask writeTask = new TimerTask() {
            public void run() {
                persistCookiesWithoutDelay(cookieStore);
            }
        };
        
        // if there is already a timer out there (e.g. counting down write delay) then cancel it and start counting down
        // the write delay all over again.
        if (this.timer != null) {
            try {
                this.timer.cancel();
            }
            catch(Exception e) {
                IxnozoSDKLogger.error(this, "We don't care if the timer has already been cancelled we just want to" +
                    " make sure we stop it if it hasn't yet been cancelled.", e); //$NON-NLS-1$
            }
        }
        // A cancelled Timer cannot accept new tasks, so every call creates a fresh Timer with its
        // own thread.
        this.timer = new Timer("Cookie Store Writer"); //$NON-NLS-1$
        this.timer.schedule(writeTask, this.writeDelay);
    }
    
    /**
     * Saves cookies to storage immediately, without waiting for the write delay.
     * 
     * Note that a delayed write already scheduled is not cancelled.
     * @param cookieStore
     */
    void persistCookiesWithoutDelay(CookieStore cookieStore){
        // Nothing is written when findNonSessionCookies returns null because the cookies are
        // unchanged.
        writeCookiesToDisk(this.findNonSessionCookies(cookieStore));
    }
    
    /**
     * Restores cookies from last session and adds them to current cookie session.
     * @param cookieStore
     */
    public void restoreCookies(CookieStore cookieStore) {
        try {
            Map<URI, List<SerializableHttpCookie>> storedCookies = loadCookiesFromDisk();
            if(storedCookies != null) {
                restoreCookiesToStore(cookieStore, storedCookies);
                // Recording the restored list means a persist of the same cookies right after
                // restore skips the disk write.
                this.lastCookies = cookieStore.getCookies();
            }
        } catch (Exception e) {
            IxnozoSDKLogger.error(this, "Could not load cookies!", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Just a helper that extracts the persistent, unexpired cookies from a live store,
     * grouped by URI without duplicates.
     * @param cookieStore
     * @return the cookies by URI, or null if the cookies haven't changed since the last call
     */
    private Map<URI, List<SerializableHttpCookie>> findNonSessionCookies(CookieStore cookieStore) {
        List<HttpCookie> cookies = cookieStore.getCookies();
        
        // Compared with the list from the previous call or restore using HttpCookie equality,
        // which ignores values, and then by text, which holds them. Equal lists count as
        // unchanged, and no write follows.
        if(this.lastCookies != null && this.lastCookies.equals(cookies) && this.lastCookies.toString().equals(cookies.toString())) {
            return null;
        }
        // Updated before filtering, so a store holding only session cookies still counts as seen.
        this.lastCookies = cookies;
        
        Map<URI, List<SerializableHttpCookie>> uriCookies = new HashMap<URI, List<SerializableHttpCookie>>();
        for (HttpCookie nextCookie : cookies) {
            // A max age of -1 marks a session cookie, which is never saved.
            if (nextCookie.getMaxAge() > -1 && !nextCookie.hasExpired()) { // we don't want session cookies
                SerializableHttpCookie serializableCookie = new SerializableHttpCookie(nextCookie);
                try {
                    // Cookies are keyed by an http URI built from domain and path. If those cannot
                    // form a URI, only that cookie is skipped.
                    URI cookieURI = new URI("http", nextCookie.getDomain(), nextCookie.getPath(), null, null); //$NON-NLS-1$
                    List<SerializableHttpCookie> existingCookies = uriCookies.get(cookieURI);
                    if (existingCookies == null) {
                        existingCookies = new ArrayList<SerializableHttpCookie>();
                    }
                    // Duplicates under the same URI are dropped, using SerializableHttpCookie
                    // equality.
                    if (!existingCookies.contains(serializableCookie)) {
                        existingCookies.add(serializableCookie);
                        uriCookies.put(cookieURI, existingCookies);
                    }
                } catch (URISyntaxException e) {
                    IxnozoSDKLogger.warning(this, "could not store cookie in persistent store", e); //$NON-NLS-1$
                }
            }
        }
        return uriCookies;
    }
    /**
     * Writes cookies map to disk
     * @param uriCookies
     */
    void writeCookiesToDisk(Map<URI, List<SerializableHttpCookie>> uriCookies) {
        // Null means the cookies are unchanged, so the existing file is kept.
        if(uriCookies == null) {
            return;
        }
        FileOutputStream outputStream = null;
        try {
            // Replaces the whole file. An empty map still overwrites the earlier contents.
            outputStream = new FileOutputStream(this.storagePath);
            ObjectOutputStream out = new ObjectOutputStream(outputStream);
            out.writeObject(uriCookies);
            out.flush();
            out.close();
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "could not store cookies to persistent store", e); //$NON-NLS-1$
        } finally {
            if (outputStream != null) {
                try {
                    // Closing again after out.close is harmless, and it also covers a
                    // serialization failure before out.close was reached.
                    outputStream.close();
                } catch (IOException e) {
                    IxnozoSDKLogger.error(this, "unable to close file stream!", e); //$NON-NLS-1$
                }
            }
        }
    }
    
    /**
     * Restores cookies to the cookie store.
     * @param cookieStore
     * @param uriCookies
     */
    private void restoreCookiesToStore(CookieStore cookieStore, Map<URI, List<SerializableHttpCookie>> uriCookies) {
        for(URI nextURI : uriCookies.keySet()) {
            List<SerializableHttpCookie> nextCookieList = uriCookies.get(nextURI);
            if(nextCookieList != null) {
                for (SerializableHttpCookie nextCookie : nextCookieList) {
                    HttpCookie cookie = nextCookie.getCookie();
                    // The same filter as when saving, so cookies that expired while on disk, or
                    // that failed to deserialize into a cookie, are dropped.
                    if(cookie != null && cookie.getMaxAge() > -1 && !cookie.hasExpired()) {
                        cookieStore.add(nextURI, cookie);
                    }
                }
            }
        }
    }
    
    /**
     * Loads cookies from disk so the cookie store can be rebuilt
     * @return the map of cookies to uris, if it could load the cookies or null if there's an exception reading.
     */
    @SuppressWarnings("unchecked")
    private Map<URI, List<SerializableHttpCookie>> loadCookiesFromDisk() {
        // Stays null when the file is missing or unreadable, which restoreCookies treats as
        // nothing to restore.
        Map<URI, List<SerializableHttpCookie>> newCookies = null;
        FileInputStream inputStream = null;
        ObjectInputStream in = null;
        try {
            inputStream = new FileInputStream(this.storagePath);
            in = new ObjectInputStream(inputStream);
            Object storedCookies = in.readObject();
            // If the file holds something other than a Map, the cast throws ClassCastException.
            // That is not caught here, but restoreCookies catches it.
            newCookies = (Map<URI, List<SerializableHttpCookie>>) storedCookies;
        } catch (FileNotFoundException e) {
            IxnozoSDKLogger.error(this, "error while loading cookies from disk", e); //$NON-NLS-1$
        }
        catch (IOException e) {
            IxnozoSDKLogger.error(this, "error while loading cookies from disk", e); //$NON-NLS-1$
        }
        catch (ClassNotFoundException e) {
            IxnozoSDKLogger.error(this, "error while loading cookies from disk", e); //$NON-NLS-1$
        }
        finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(IOException io) {
                    IxnozoSDKLogger.error(this, "Error while closing a file stream for cookies.", io); //$NON-NLS-1$
                }
            }
            if(in != null) {
                try {
                    in.close();
                }
                catch(IOException io) {
                    IxnozoSDKLogger.error(this, "Error while closing a object input stream for cookies.", io); //$NON-NLS-1$
                }
            }
        }
        return(newCookies);
    }
}
