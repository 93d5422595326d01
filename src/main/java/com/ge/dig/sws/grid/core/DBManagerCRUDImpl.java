/*
 * Adapts the full DBManager to the DBManagerCRUD interface. The manager is fetched once, in the
 * constructor, so an instance stays bound to the default instance that existed when it was built.
 * If the default changes later, existing instances keep the earlier manager.
 */
package com.ge.dig.sws.grid.core;

import java.util.Map;

/**
 * Forwards every call unchanged to the default IxnozoCouchbaseManager instance, passing callbacks
 * through as given.
 */
public class DBManagerCRUDImpl implements DBManagerCRUD {

    /**
     * Assigned only in the constructor; every CRUD method calls through it.
     */
    private DBManager mDBManager;

    public DBManagerCRUDImpl() {
        mDBManager = IxnozoCouchbaseManager.defaultInstance();
    }

    @Override
    public void createDocument(String databaseName, String documentName, Map<String, Object> document, DBTaskCompleteMapCallback callback) {
        mDBManager.createDocument(databaseName, documentName, document, callback);
    }

    @Override
    public void updateDocument(String databaseName, String documentName, Map<String, Object> document, DBTaskCompleteMapCallback callback) {
        mDBManager.updateDocument(databaseName, documentName, document, callback);
    }

    @Override
    public void getDocument(String databaseName, String documentName, DBTaskCompleteMapCallback callback) {
        mDBManager.getDocument(databaseName, documentName, callback);
    }

    @Override
    public void deleteDocument(String databaseName, String documentName, DBTaskCompleteCallback callback) {
        mDBManager.deleteDocument(databaseName, documentName, callback);
    }
}
