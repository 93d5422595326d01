/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Told of each change of a replicator's status, on the replicator's thread. */
public interface ReplicatorChangeListener {
    void changed(ReplicatorChange change);
}
