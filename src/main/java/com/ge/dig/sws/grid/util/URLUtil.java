package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility methods for URL and path strings.
 */
public class URLUtil {

    /**
     * If the supplied URL doesn't contain ://, https:// will be added to the URL.
     * If the URL contains trailing slash(es) "/", they will be removed.
     * 
     * @param url the URL to normalize
     * @return the normalized URL
     */
    public static String normalizeURL(String url) {
        if (url == null) {
            return null;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        while (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static boolean urlsAreEqual(String urlA, String urlB) {
        final String a = normalizeURL(urlA);
        final String b = normalizeURL(urlB);
        return a.equals(b);
    }
    
    
    /**
     * Only checks that java.net.URL accepts the string.
     */
    public static boolean isValidURI(String uri) {
        boolean validURI = true;
        try {
            new URL(uri);
        } catch (MalformedURLException e) {
            validURI = false;
        }
        return validURI;
    }

    /**
     * Checks if path has separator at the end. Adds it, if not available.
     * 
     * @param path
     *            - Path to be updated
     * @return Path with separator at the end.
     */
    public static String addSeperatorAtTheEnd(String path) {
        // path must be non-empty, or charAt throws StringIndexOutOfBoundsException.
        if (path.charAt(path.length() - 1) != File.separatorChar) {
            IxnozoSDKLogger.trace("URLUtil: ", "Adding separator at the end of path as it was missing.");
            path = path + File.separator;
        }
        return path;
    }
}
