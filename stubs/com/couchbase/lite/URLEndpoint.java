/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.net.URI;

/** The sync server a replicator talks to: a ws: or wss: URL of one remote database. */
public final class URLEndpoint {
    private final URI url;

    public URLEndpoint(URI url) {
        String scheme = url.getScheme();
        if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Invalid scheme for URLEndpoint url (" + url + "): must be ws or wss");
        }
        this.url = url;
    }

    public URI getURL() {
        return url;
    }
}
