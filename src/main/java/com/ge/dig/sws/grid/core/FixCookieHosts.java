/*
 * Wraps another CookieStore so URIs are stored in the form CookieStoreManager.getFixedURI produces
 * and handed back with the marker turned into "_". add, get and remove rewrite the incoming URI
 * before delegating; get, getCookies and getURIs rewrite what comes back; removeAll passes
 * straight through.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CookieStore wrapper. URIs go through CookieStoreManager.getFixedURI on the way in. On the way
 * out, the "underscorefix--ixnozo" marker is turned back into "_" in cookie domains and URIs.
 */
class FixCookieHosts implements CookieStore {

    /**
     * Wrapped store; all cookie state lives there.
     */
    private final CookieStore cookieStore;

    FixCookieHosts(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        cookieStore.add(CookieStoreManager.getFixedURI(uri), cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        List<HttpCookie> cookies = cookieStore.get(CookieStoreManager.getFixedURI(uri));
        // fixCookieDomain calls setDomain on the returned cookie objects themselves, not on
        // copies.
        cookies = fixCookieDomain(cookies);
        return cookies;
    }

    @Override
    public List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = cookieStore.getCookies();
        cookies = fixCookieDomain(cookies);
        return cookies;
    }

    @Override
    public List<URI> getURIs() {
        List<URI> uris = cookieStore.getURIs();
        List<URI> fixedUris = new ArrayList<>(uris.size());
        for (URI uri : uris) {
            try {
                String fixedUriString = fixString(uri.toString());
                URI fixedURI = new URI(fixedUriString);
                fixedUris.add(fixedURI);
            } catch (URISyntaxException e) {
                // The stored URI is kept unchanged, so the list still has one entry per stored
                // URI.
                IxnozoSDKLogger.error(this, "Error while adding uri to list.", e);
                fixedUris.add(uri);
            }
        }
        return fixedUris;
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return cookieStore.remove(CookieStoreManager.getFixedURI(uri), cookie);
    }

    @Override
    public boolean removeAll() {
        return cookieStore.removeAll();
    }

    private List<HttpCookie> fixCookieDomain(List<HttpCookie> httpCookies) {
        // Null stays null; an empty list gives a new empty list.
        if (httpCookies == null) {
            return null;
        }
        List<HttpCookie> fixedCookies = new ArrayList<>(httpCookies.size());
        for (HttpCookie cookie : httpCookies) {
            String tempName = cookie.getDomain();
            tempName = fixString(tempName);
            cookie.setDomain(tempName);
            fixedCookies.add(cookie);
        }
        return fixedCookies;
    }

    /**
     * Used for both cookie domains and whole URI strings; replace changes every occurrence of the
     * marker, and null passes through.
     */
    private String fixString(String cookieName) {
        if (cookieName == null) {
            return null;
        }
        if (cookieName.contains("underscorefix--ixnozo")) {
            cookieName = cookieName.replace("underscorefix--ixnozo", "_");
        }
        return cookieName;
    }
}
