/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** What a replicator does: only pull, or pull and then push local changes. */
public enum ReplicatorType {
    PULL, PUSH_AND_PULL
}
