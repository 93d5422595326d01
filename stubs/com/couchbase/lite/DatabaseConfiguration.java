/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.io.File;

/** Where a database lives and the key it is encrypted with (null: not encrypted). */
public final class DatabaseConfiguration {
    private String directory;
    private EncryptionKey encryptionKey;

    public DatabaseConfiguration() {
    }

    public DatabaseConfiguration(DatabaseConfiguration config) {
        directory = config.directory;
        encryptionKey = config.encryptionKey;
    }

    public DatabaseConfiguration setDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    /** The directory set, else the files folder given to {@link CouchbaseLite#init}. */
    public String getDirectory() {
        File fallback = CouchbaseLite.defaultDirectory;
        if (directory == null && fallback == null) {
            throw new IllegalStateException("No directory set and CouchbaseLite.init was not called");
        }
        return directory != null ? directory : fallback.getAbsolutePath();
    }

    public DatabaseConfiguration setEncryptionKey(EncryptionKey encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    EncryptionKey getEncryptionKey() {
        return encryptionKey;
    }
}
