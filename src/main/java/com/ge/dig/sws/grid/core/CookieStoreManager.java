package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * CookieStoreManager has built in logic to fix issues with cookie hostnames that contain
 * invalid characters (underscore).
 */
class CookieStoreManager extends CookieManager {

    /**
     * Text that replaces underscores in URIs without a host, so the cookie manager
     * can still parse them.
     */
    static final String Underscore_Replacement_Encoding = "underscorefix--ixnozo"; //$NON-NLS-1$
    
    /**
     * Optional persister that saves cookies to disk.
     */
    private CookiePersister cookiePersister;
    
    /**
     * Main implementation/constructor for our CookieStoreManager. It's just a regular cookie manager that
     * converts URIs before setting them in or retrieving them from the regular cookie store. 
     * @param cookieStore
     * @param cookiePolicy
     */
    public CookieStoreManager(CookieStore cookieStore, CookiePolicy cookiePolicy, CookiePersister cookiePersister) {
        // The persister restores through the overridden getCookieStore, so restored cookies go
        // through the same wrapper as later lookups.
        super(cookieStore, cookiePolicy);
        this.cookiePersister = cookiePersister;
        if(this.cookiePersister != null) {
            this.cookiePersister.restoreCookies(this.getCookieStore());
        }
    }
    
    /**
     * Creates a manager with the default store and policy that doesn't persist cookies to disk.
     */
    public CookieStoreManager() {
        // A null store and policy make CookieManager use its default in-memory store and default
        // policy.
        this(null, null);
    }
    
    public CookieStoreManager(CookieStore cookieStore, CookiePolicy cookiePolicy) {
        this (cookieStore, cookiePolicy, null);
    }
    
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        
        // URIs are converted the same way in put and get, so stored keys and lookup keys match.
        uri = getFixedURI(uri);
        super.put(uri, responseHeaders);
        if(this.cookiePersister != null) {
            // Every response schedules a debounced save, even one that set no cookies. Unchanged
            // cookies are then skipped at write time.
            this.cookiePersister.persistCookies(this.getCookieStore());
        }
    }
    
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        uri = getFixedURI(uri);
        return super.get(uri, requestHeaders);
    }
    
    @Override
    public CookieStore getCookieStore() {
        // A new wrapper is built on every call, so two calls never return the same instance.
        CookieStore realStore = super.getCookieStore();
        // Our fixed store will fix the hostnames if they have underscores on them 
        // when we pass cookies in and then return cookies out with non-null hostnames.
        return(new FixCookieHosts(realStore));
    }

    /**
     * Converts a URI without a host that contains an underscore into one that is parseable
     * by the CookieManager, by replacing every underscore in the whole URI.
     * @return the converted URI, or the given one if no conversion was needed or possible
     */
    static URI getFixedURI(final URI uri) {
        URI resultURI = uri;
        if (resultURI != null) {
            String uString = resultURI.toString();
            if (resultURI.getHost() == null && uString.contains("_")) {
                uString = uString.replace("_", Underscore_Replacement_Encoding);
                try {
                    resultURI = new URI(uString);
                } catch (URISyntaxException e) {
                    // If the rewritten string still fails to parse, the original URI is returned
                    // unchanged.
                    IxnozoSDKLogger.warning(CookieStoreManager.class, "could not translate URI for cookie due to exception: ", e);
                }
            }
        }
        return resultURI;
    }

}
