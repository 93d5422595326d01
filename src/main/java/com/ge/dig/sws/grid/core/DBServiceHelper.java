/*
 * Declares the app-level steps: fetch the pmApp document, set up the manager and replication, and
 * download an app.
 */
package com.ge.dig.sws.grid.core;

interface DBServiceHelper {
    void getPMAppDocument(DBTaskCompleteMapCallback callback);

    void setupManager(DBTaskCompleteCallback callback);

    void setupReplication(DBTaskCompleteCallback callback);

    void downloadApp(String appDocumentName, String appVersion, DBDocumentCallback callback);

}
