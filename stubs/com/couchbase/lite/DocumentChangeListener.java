/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Told of each save and delete of one document, on a notification thread. */
public interface DocumentChangeListener {
    void changed(DocumentChange change);
}
