/*
 * Declares what a local document database manager offers: setting up the manager, replicating with
 * a server, creating and deleting databases, document CRUD and attachments, change subscriptions
 * and view queries. Only isManagerSetup and getReplicationStatus return values directly; every
 * other method is void. Calls that produce results report them through callback parameters.
 * DBManagerCRUDImpl obtains an implementation from IxnozoCouchbaseManager.defaultInstance.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.network.URLResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface DBManager {

    // query and document update callback types
    interface DBDocChangedMapCallback {
        /**
         * Called with an error flag and a result map for the subscriptions made through
         * subscribeToChanges.
         */
        void onComplete(Boolean error, Map<? extends String, ?> results);
    }

    /**
     * Possible states returned by the supplier that is passed to setState.
     */
    enum DataState {
        ENCRYPTED, UNENCRYPTED, UNCHANGED
    }

    // Manager
    void setState(Supplier<DataState> getDataStateSupplier);
    boolean isManagerSetup();
    void setupManager(String name, DBTaskCompleteCallback callback);
    /**
     * Replicates against the given server endpoint and gateway channel, with push and pull
     * continuity chosen separately.
     */
    void setupReplication(String argServerEndPoint, final String argGatewayChannel, final boolean continuousPush, final boolean continuousPull, final DBTaskCompleteCallback callback);
    void pauseReplication();
    void resumeReplication();
    /**
     * Adds and removes pull channels in one call, reporting through a single callback.
     */
    void updatePullReplicationChannels(ArrayList<String> addedChannels, ArrayList<String> removeChannels, final DBTaskCompleteCallback callback);
    void updatePushReplicationFilter(String databaseName, Map<String, Object> filter, final DBTaskCompleteCallback callback);
    Map<String, Object> getReplicationStatus(String databaseName);

    void callRouter(URLRequest requestParameter, URLResponseCallback urlResponseCallback);
    void cleanup();

    void close(DBTaskCompleteCallback callback);

    void registerSubscriber(String subscriberId, String channelId);
    void removeAllChannels(DBTaskCompleteCallback callback);

    // Database
    void createDatabase(String databaseName, boolean isSyncgatewayEnabled, DBTaskCompleteCallback callback);
    void deleteDatabase(String databaseName, DBTaskCompleteCallback callback);
    /**
     * A subscription is named by database and type; unSubscribeToChanges takes the same three
     * arguments.
     */
    void subscribeToChanges(String databaseName, String type, DBDocChangedMapCallback callback);
    void unSubscribeToChanges(String databaseName, String type, DBDocChangedMapCallback callback);

    // Document
    void createDocument(final String databaseName, final String documentName, final Map<String, Object> document, DBTaskCompleteMapCallback callback);
    void updateDocument(final String databaseName, final String documentName, final Map<String, Object> document, DBTaskCompleteMapCallback callback);
    void deleteDocument(final String databaseName, final String documentName, DBTaskCompleteCallback callback);
    void getDocument(final String databaseName, final String documentName, DBTaskCompleteMapCallback callback);
    void getDocumentAttachments(final String databaseName, final String documentName, DBTaskCompleteMapCallback callback);
    void getDocumentsByType(final String databaseName, final List<Object> types, DBTaskCompleteMapListCallback callback);
    void addDocumentAttachments(final String databaseName,
                                final String docName,
                                final DBStoreAttachment[] attachments,
                                final DBTaskCompleteMapCallback callback);

    // Query Management
    void queryView(final String databaseName, final String viewName, final QueryParameters queryParameters, DBViewTaskCompleteResultCallback callback);
    void stopAllQueryObservers();
    void stopQueryObserver(final String key);
    void getDocumentsByView(String databaseName, String viewName, List<Object> query, DBTaskCompleteMapListCallback callback);
}
