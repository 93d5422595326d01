/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** A replicator and its new status. */
public final class ReplicatorChange {
    private final Replicator replicator;
    private final ReplicatorStatus status;

    ReplicatorChange(Replicator replicator, ReplicatorStatus status) {
        this.replicator = replicator;
        this.status = status;
    }

    public Replicator getReplicator() {
        return replicator;
    }

    public ReplicatorStatus getStatus() {
        return status;
    }
}
