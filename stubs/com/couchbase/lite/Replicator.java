/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** A replicator of one local database with one sync server endpoint; see {@link AbstractReplicator}. */
public final class Replicator extends AbstractReplicator {
    public Replicator(ReplicatorConfiguration config) {
        super(config);
    }
}
