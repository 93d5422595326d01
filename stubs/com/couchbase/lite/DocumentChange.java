/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

/** One document of a database that was saved or deleted. */
public final class DocumentChange {
    private final Database database;
    private final String documentId;

    DocumentChange(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    public Database getDatabase() {
        return database;
    }

    public String getDocumentID() {
        return documentId;
    }
}
