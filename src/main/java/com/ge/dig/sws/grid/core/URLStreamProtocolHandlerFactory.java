/*
 * Maps URL schemes to allocators, so that java.net.URL, once this factory is installed as its
 * stream handler factory, gets a fresh handler from the allocator registered for a scheme. Schemes
 * are stored lower-cased, so registration and lookup ignore case. Registering a scheme twice
 * throws, and a scheme registered without an allocator gets one that builds a BasicStreamHandler.
 * The canHandle methods test a URL string, a URI or a bare scheme against the same map.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.exceptions.AlreadyInitializedException;

import java.net.URI;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

class URLStreamProtocolHandlerFactory implements URLStreamHandlerFactory {

    private final Map<String, URLSchemeAllocator> registeredProtocols = new HashMap<String, URLSchemeAllocator>();

    @SuppressWarnings("UnusedDeclaration")
    void registerScheme(String scheme, URLSchemeAllocator allocator) {
        // A null scheme is ignored rather than rejected, so registerScheme(null, x) leaves the map
        // unchanged.
        if (scheme == null) {
            return;
        }
        // The duplicate check goes through canHandleScheme and so ignores case: after registering
        // "grid", registering "GRID" throws.
        if (canHandleScheme(scheme)) {
            throw new AlreadyInitializedException("Scheme: " + scheme + " is already registered");
        }
        if (allocator == null) {
            allocator = new URLSchemeAllocator() {
                @Override
                public SDKStreamHandler createStreamHandler() {
                    return new BasicStreamHandler();
                }
            };
        }
        registeredProtocols.put(scheme.toLowerCase(), allocator);
    }

    @SuppressWarnings("UnusedDeclaration")
    void registerScheme(String scheme) {
        registerScheme(scheme, null);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol == null) {
            return null;
        }
        protocol = protocol.toLowerCase();
        URLSchemeAllocator allocator = registeredProtocols.get(protocol);
        if (allocator == null) {
            return null;
        }

        // Each call asks the allocator for a new handler. Unknown or null protocols return null,
        // which lets URL fall back to its built-in handlers.
        return allocator.createStreamHandler();
    }

    @SuppressWarnings("UnusedDeclaration")
    boolean canHandleURL(String url) {
        if (url == null) {
            return false;
        }
        try {
            // Unparseable strings and relative URIs with no scheme both yield false, since a null
            // scheme fails canHandleScheme.
            return canHandleURI(new URI(url));
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    boolean canHandleURI(URI uri) {
        if (uri == null) {
            return false;
        }
        try {
            return canHandleScheme(uri.getScheme());
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    boolean canHandleScheme(String scheme) {
        return scheme != null && registeredProtocols.containsKey(scheme.toLowerCase());
    }


}
