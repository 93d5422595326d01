/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Authenticates replication with a sync server session: the session id goes in its cookie. */
public final class SessionAuthenticator {
    private static final String COOKIE_NAME = "SyncGatewaySession";

    private final String sessionId;

    /** A null id sends no cookie; the server then refuses the replicator. */
    public SessionAuthenticator(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The Cookie header value, null without a session. */
    String cookie() {
        return sessionId == null ? null : COOKIE_NAME + "=" + sessionId;
    }
}
