/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite.internal.core;

/** Version text of the library. */
public final class CBLVersion {
    /** Format of the files a database keeps on disk. */
    private static final int STORE_FORMAT = 1;

    private CBLVersion() {
    }

    public static String getVersionInfo() {
        return "CouchbaseLite stand-in, store format " + STORE_FORMAT + " (Java " + System.getProperty("java.version") + ")";
    }
}
