/*
 * Exposes the cookies of a java.net CookieManager through the CookieStorage interface: lookups by
 * name or URL, a string form for a URL, and removal of session cookies. Each constructor installs
 * its manager as the JVM-wide CookieHandler default, so connections whose cookie jar is built from
 * CookieHandler.getDefault() share these cookies, and a later instance replaces that default.
 * String URL overloads parse first, log and fall back to empty results on malformed input.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.CookieStorage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class HTTPCookieStorage implements CookieStorage {

    //================================================================================
    // Instance Members
    //================================================================================

    protected final CookieManager cookieManager;


    //================================================================================
    // Exposed Instance Methods
    //================================================================================

    public HTTPCookieStorage() {
        // The policy is set after this(...), so the manager is already the default handler when it
        // starts accepting all cookies.
        this(new CookieManager());
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    public HTTPCookieStorage(CookieManager cookieManager) {
        // A null manager is rejected before anything is installed as the default.
        if (cookieManager == null) throw new RuntimeException("Manager can not be null!");
        this.cookieManager = cookieManager;
        // JVM-wide side effect; replaces whatever handler was installed before.
        CookieHandler.setDefault(cookieManager);
    }

    @Override
    public List<HttpCookie> getCookiesByName(String name) {
        // Matches names case-insensitively through Guava's apply, so "SESSION" matches "session";
        // the result is a new list.
        return Lists.newArrayList(Iterators.filter(cookieManager.getCookieStore().getCookies().iterator(),
				new Predicate<HttpCookie>() {
					@Override
					public boolean apply(@Nullable HttpCookie input) {
						return input != null && input.getName().equalsIgnoreCase(name);
					}

					@Override
					public boolean test(HttpCookie httpCookie) {
						return false;
					}
				}));
    }

    @Override
    public List<HttpCookie> getCookiesForURL(String urlString) {
        try {
            return getCookiesForURL(new URL(urlString));
        } catch (MalformedURLException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), "Invalid URL: " + e.getMessage());
        }
        // Malformed input gives an empty mutable list, never null.
        return new ArrayList<>();
    }

    @Override
    public List<HttpCookie> getCookiesForURL(URL url) {
        try {
            // A null URL, like a URI syntax error, gives an empty list.
            if (url != null) {
                return cookieManager.getCookieStore().get(url.toURI());
            }
        } catch (URISyntaxException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), "Invalid URI: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    @Override
    public String getCookiesAsStringForURL(String urlString) {
        try {
            return getCookiesAsStringForURL(new URL(urlString));
        } catch (MalformedURLException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), "Invalid URL: " + e.getMessage());
        }
        return "";
    }

    @Override
    public String getCookiesAsStringForURL(URL url) {
        List<HttpCookie> cookies = getCookiesForURL(url);
        StringBuilder stringBuilder = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            // Every cookie is followed by a comma, including the last: version-0 cookies a=1 and
            // b=2 give "a=1,b=2,".
            stringBuilder.append(cookie.toString()).append(",");
        }
        return stringBuilder.toString();
    }

    @Override
    public void deleteSessionCookies(String urlString) {
        try {
            URL url = new URL(urlString);
            deleteSessionCookies(url);
        } catch (MalformedURLException e) {
            IxnozoSDKLogger.error(this.getClass().getName(), "Invalid URL: " + e.getMessage());
        }
    }

    @Override
    public void deleteSessionCookies(URL url) {
        List<HttpCookie> cookies = getCookiesForURL(url);

        for (HttpCookie cookie : cookies) {
            // Here any negative max age counts as a session cookie, while clearSessionCookies
            // matches only -1.
            if (cookie.getMaxAge() < 0) {
                try {
                    // Removed under the caller's URL, the same one used to look the cookies up.
                    cookieManager.getCookieStore().remove(url.toURI(), cookie);
                } catch (URISyntaxException e) {
                    IxnozoSDKLogger.error(this.getClass().getName(), "Invalid URI", e);
                }
            }
        }
    }

    @Override
    public void clearSessionCookies() {
        CookieStore cookieStore = cookieManager.getCookieStore();
        // Iterates over a copy so removals from the store do not change the list being walked.
        List<HttpCookie> cookieListCopy = new ArrayList<HttpCookie>(cookieStore.getCookies());

        for (HttpCookie cookie : cookieListCopy) {
            if (isSessionCookie(cookie)) {
                // The store entry's URI is rebuilt from the cookie's domain and path; if buildURI
                // fails it passes null.
                cookieStore.remove(buildURI(cookie), cookie);
            }
        }
    }

    @Override
    public List<HttpCookie> getCookies() {
        return cookieManager.getCookieStore().getCookies();
    }

    private URI buildURI(HttpCookie httpCookie) {
        URI uri = null;
        try {
            uri = new URI("http://" +
                    httpCookie.getDomain() +
                    "/" +
                    (httpCookie.getPath() != null ? httpCookie.getPath() : ""));
        } catch (URISyntaxException e) {
            IxnozoSDKLogger.error(this, "Error while creating URI.", e);
        }
        return uri;
    }

    private boolean isSessionCookie(HttpCookie cookie) {
        // -1 is HttpCookie's max age for a cookie with no expiry, kept only for the session.
        return cookie.getMaxAge() == -1;
    }
}
