/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.util.List;

/** What a replicator syncs: the local database, the server endpoint and how. */
public final class ReplicatorConfiguration {
    private final Database database;
    private final URLEndpoint target;
    private ReplicatorType type = ReplicatorType.PUSH_AND_PULL;
    private boolean continuous;
    private List<String> channels;
    private ReplicationFilter pushFilter;
    private SessionAuthenticator authenticator;

    public ReplicatorConfiguration(Database database, URLEndpoint target) {
        this.database = database;
        this.target = target;
    }

    public Database getDatabase() {
        return database;
    }

    public URLEndpoint getTarget() {
        return target;
    }

    public ReplicatorType getType() {
        return type;
    }

    public ReplicatorConfiguration setType(ReplicatorType type) {
        this.type = type;
        return this;
    }

    /** Continuous: keeps polling the server until stopped; otherwise one pass. */
    public boolean isContinuous() {
        return continuous;
    }

    public ReplicatorConfiguration setContinuous(boolean continuous) {
        this.continuous = continuous;
        return this;
    }

    /** The channels a pull asks for; null or empty: all. */
    public List<String> getChannels() {
        return channels;
    }

    public ReplicatorConfiguration setChannels(List<String> channels) {
        this.channels = channels;
        return this;
    }

    public ReplicationFilter getPushFilter() {
        return pushFilter;
    }

    public ReplicatorConfiguration setPushFilter(ReplicationFilter pushFilter) {
        this.pushFilter = pushFilter;
        return this;
    }

    SessionAuthenticator getAuthenticator() {
        return authenticator;
    }

    public ReplicatorConfiguration setAuthenticator(SessionAuthenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }
}
