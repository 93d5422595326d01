/*
 * Stand-in for Couchbase Lite for Android, which no registry here serves. Written from the
 * project's calls only.
 */
package com.couchbase.lite;

import java.util.List;

/** Documents of a database that were saved or deleted. */
public final class DatabaseChange {
    private final List<String> documentIds;

    DatabaseChange(List<String> documentIds) {
        this.documentIds = documentIds;
    }

    public List<String> getDocumentIDs() {
        return documentIds;
    }
}
