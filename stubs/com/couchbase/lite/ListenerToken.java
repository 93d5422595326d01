/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** Handle of a registered listener, given back to remove it. */
public final class ListenerToken {
    /** The watched document, null for a whole-database or replicator listener. */
    final String documentId;
    final Object listener;

    ListenerToken(String documentId, Object listener) {
        this.documentId = documentId;
        this.listener = listener;
    }
}
