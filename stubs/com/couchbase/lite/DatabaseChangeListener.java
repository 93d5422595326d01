/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Told of every save and delete in a database, on a notification thread. */
public interface DatabaseChangeListener {
    void changed(DatabaseChange change);
}
