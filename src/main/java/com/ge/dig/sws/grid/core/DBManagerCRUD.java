/*
 * Narrow interface holding only the four single-document operations of DBManager, with identical
 * signatures, which DBManagerCRUDImpl fulfils by delegation.
 */
package com.ge.dig.sws.grid.core;

import java.util.Map;

public interface DBManagerCRUD {

    void createDocument(final String databaseName, final String documentName, final Map<String, Object> document, DBTaskCompleteMapCallback callback);
    void updateDocument(final String databaseName, final String documentName, final Map<String, Object> document, DBTaskCompleteMapCallback callback);
    void getDocument(final String databaseName, final String documentName, DBTaskCompleteMapCallback callback);
    void deleteDocument(final String databaseName, final String documentName, DBTaskCompleteCallback callback);
}
