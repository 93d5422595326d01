/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/**
 * A failure of the local store or of replication. The code follows HTTP: 401 for a wrong or
 * missing key or session, 404 for something missing, 503 for a server that can't be reached,
 * the server's status for any other answer it gives, 500 for a local I/O failure; 0 when none
 * is given.
 */
public class CouchbaseLiteException extends Exception {
    private final int code;

    public CouchbaseLiteException(String message) {
        this(message, null, 0);
    }

    CouchbaseLiteException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
