/*
 * Connects the app to its local document store through callbacks rather than return values, and
 * reports failures as DBTaskFailure objects. It reads the username from the /user endpoint to set
 * up the IxnozoCouchbaseManager default instance. It turns web app attachments into file URLs,
 * fetches the PM app document and keeps it in MobileManager's shared cache, and starts
 * replication. getPMAppDocument runs setupManager first when the manager is not yet set up.
 * setupReplication keeps one pending callback in a field and subscribes this object to the
 * notification registrar, so that callback fires when an InitialReplicationCompleteNotification
 * arrives or when replication setup reports failure.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.InitialReplicationCompleteNotification;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.PMAPIResponseHandler;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.network.URLRequest;
import com.ge.dig.sws.grid.network.URLResponse;
import com.ge.dig.sws.grid.platform.IxnozoConstants;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;

/**
 * Package-private implementation of DBServiceHelper, built directly or through its injector
 * adapter.
 */
class DBServiceHelperImpl implements DBServiceHelper {

    /**
     * Router that executes network requests. It is assigned in the constructor from MobileManager
     * and overwritten by the injector when the object is built through its adapter.
     */
    @Inject ServiceRouter router;

    /**
     * Callback waiting for the initial replication to finish. _setupReplication sets it when it
     * listens, and it is cleared after the completion notification delivers it. Only one is held,
     * so a second waiting setup replaces the first.
     */
    private DBTaskCompleteCallback mCallback;

    /**
     * Takes the shared MobileManager router so that an instance created without injection can
     * still send requests.
     */
    DBServiceHelperImpl(){
        router = MobileManager.instance().serviceRouter;
    }

    /**
     * Set up the database manager.  Get username from authentication service and synchronize
     *
     * @param callback   call back for when done
     */
    @Override
    public void setupManager(final DBTaskCompleteCallback callback) {
        // Stays FALSE; the outer value is only reported from the catch block below.
        Boolean success = Boolean.FALSE;

        try{
            // Builds a GET to baseURL + "/user". The response is handled asynchronously in
            // requestComplete, which either hands the username on to the manager setup or reports
            // a failure through the callback.
            ServiceSession service = new ServiceSession(
                new URLRequest(
                    IxnozoConstants.Services.baseURL() + "/user", "GET"),
                new URLResponse(),
                new PMAPIResponseHandler() {
                    @Override public void requestComplete(URLResponse response) {
                        Boolean success = Boolean.FALSE;
                        // Any status other than 200, including other 2xx codes, fails the setup
                        // with an ErrorCondition that carries the status code.
                        if (response.statusCode() != 200) {
                            IxnozoSDKLogger.error("DBServiceHelperImpl: setup Manager: Invalid response from User session service: " + response.statusCode());
                            callback.onComplete(success, DBTaskFailure.ErrorCondition().withErrorMessage("Invalid response from User session service: " + response.statusCode()));
                            return;
                        }

                        // The body must parse as JSON and contain the username key; otherwise the
                        // setup fails as missing information.
                        if (response.bodyAsJson() != null && response.bodyAsJson().has(IxnozoMobileConfiguration.userSessionUsernameKey)) {
                            String username = null;
                            try {
                                // A JSONException is only logged and leaves username null, so the
                                // branch below reports the failure.
                                username = (String) response.bodyAsJson().get(IxnozoMobileConfiguration.userSessionUsernameKey);
                            } catch (JSONException ex) {
                                IxnozoSDKLogger.error(this, "setup Manager: Invalid response from User session service. ", ex);
                            }
                            if (username != null) {
                                // The callback is passed on, so the manager's own setup completes
                                // it, not this method.
                                IxnozoCouchbaseManager.defaultInstance().setupManager(username, callback);
                            } else {
                                IxnozoSDKLogger.error("DBServiceHelperImpl: setup Manager: Invalid response from User session service. Null! ");
                                callback.onComplete(success, DBTaskFailure.ErrorCondition().withErrorMessage("Invalid response from User session service. Missing information! "));
                            }
                        } else {
                            IxnozoSDKLogger.error("DBServiceHelperImpl: setup Manager: Invalid response from User session service. Body: " + response.bodyAsJson());
                            callback.onComplete(success, DBTaskFailure.ErrorCondition().withErrorMessage("Invalid response from User session service. Missing information! "));
                        }
                    }

                    // Left empty; in this class only requestComplete drives the callback.
                    @Override public void responseReturn(URLResponse response) {
                    }
                }
            );

            // Exceptions thrown while building or sending the request reach the catch below.
            router.processRequest(service);
        }
        catch (Exception e) {
            // report failures through the callback instead of throwing
            if (callback != null) {
                callback.onComplete(success, DBTaskFailure.ExceptionThrown().withErrorMessage(e.getMessage()).withException(e));
            }
        }
    }

    /**
     * Retrieve attachments for the web document.  Once retrieved, return a file URL to the start page.
     *
     * @param key field of the document naming the start page
     */
    @Override
    public void downloadApp(final String docId, final String key, final DBDocumentCallback documentCallback) {

        IxnozoSDKLogger.trace("DBServiceHelperImpl: about to fetch webapp attachments.");

        // Turns the attachments lookup into a file URL by joining the entry's attachments_path
        // directory with the value the document holds under key. Example: attachments_path
        // /data/app and document {start: "index.html"} with key start give
        // file:/data/app/index.html where the separator is /.
        DBTaskCompleteMapCallback callback = new DBTaskCompleteMapCallback() {
            @Override public void onComplete(Boolean success, Map<String, Object> entry, DBTaskFailure err) {
                if (success) {
                    IxnozoSDKLogger.trace("DBServiceHelperImpl: found webapp attachments document.");
                    String filePath = (String)entry.get("attachments_path");
                    String path = (String)((Map<String, Object>)entry.get("document")).get(key);

                    StringBuilder pathPlusFileBuilder = new StringBuilder();
                    pathPlusFileBuilder.append(filePath).append(File.separator).append(path);
                    // Return the attachment as a file based URL
                    try {
                        // The host is empty, so the URL has no authority part and reads file:
                        // followed directly by the path.
                        URL url = new URL("file", "", pathPlusFileBuilder.toString());
                        documentCallback.documentResponse(true, url.toString(), null, null);
                    } catch (MalformedURLException mue) {
                        IxnozoSDKLogger.error("DBServiceHelperImpl: Unable to create a valid url from webapp attachment path!" +
                            mue.getLocalizedMessage());
                        // Success and failure both report through documentCallback with the two
                        // middle arguments null; on failure the last argument carries the error
                        // text.
                        documentCallback.documentResponse(false, null, null, mue.getLocalizedMessage());
                    }
                } else {
                    IxnozoSDKLogger.error("DBServiceHelperImpl: Unable to find web app document from database: " + DBTaskFailure.toString(err));
                    documentCallback.documentResponse(false, null, null, DBTaskFailure.toString(err));
                }
            }
        };
        // The hybrid UI database is used only when it is both enabled and named; otherwise the "~"
        // name is passed.
        String dbName = "~";
        if (IxnozoMobileConfiguration.isHybridUIDBEnabled && IxnozoMobileConfiguration.defaultHybridUIDatabaseName != null) {
            dbName = IxnozoMobileConfiguration.defaultHybridUIDatabaseName;
        }
        IxnozoCouchbaseManager.defaultInstance().getDocumentAttachments(dbName, docId, callback);
    }

    @Override
    public void getPMAppDocument(final DBTaskCompleteMapCallback documentCallback) {

        // A cached document is returned at once; setup and the fetch only run while the cache is
        // null.
        Map<String, Object> doc = MobileManager.instance().pmAppDocumentCache;
        if (doc != null) {
            documentCallback.onComplete(Boolean.TRUE, MobileManager.instance().pmAppDocumentCache, null);
            return;
        }
        // 1. Ensure setupManager has been run
        // 2. Fetch and cache the app document
        DBTaskCompleteCallback setupManagerCallback = new DBTaskCompleteCallback() {

            @Override public void onComplete(Boolean success, DBTaskFailure error) {

                if (success) {
                    // fetch the document based on the cached document id
                    final String docId = CoreConfigurationLoader.getPMAppDocumentId();

                    // Same database choice as in downloadApp.
                    String databaseName = "~";
                    if (IxnozoMobileConfiguration.isHybridUIDBEnabled && IxnozoMobileConfiguration.defaultHybridUIDatabaseName != null) {
                        databaseName = IxnozoMobileConfiguration.defaultHybridUIDatabaseName;
                    }

                    IxnozoSDKLogger.trace(this, "getting PM app from: " + databaseName);
                    IxnozoCouchbaseManager.defaultInstance().getDocument(databaseName, docId,
                        new DBTaskCompleteMapCallback() {
                            @Override
                            public void onComplete(Boolean success, Map<String, Object> document, DBTaskFailure error) {

                                if (success) {
                                    // cache the document so we don't have to re-fetch it again
                                    MobileManager.instance().pmAppDocumentCache = document;

                                } else {
                                    IxnozoSDKLogger.error("DBServiceHelperImpl: Unable to load PM App Document from database: " +
                                           DBTaskFailure.toString(error));
                                }

                                // Called for both outcomes. On failure the document is whatever
                                // the manager passed, and nothing is cached.
                                documentCallback.onComplete(success, document, error);
                            }
                        }
                    );

                } else {
                    IxnozoSDKLogger.error(DBServiceHelperImpl.this, "Database Manager could not be setup: " + error, error.getException());
                    // A setup failure yields an empty immutable map rather than null.
                    documentCallback.onComplete(Boolean.FALSE, Collections.<String, Object>emptyMap(), error);
                }
            }
        };

        // 1. Check if the database manager has been run
        if (IxnozoCouchbaseManager.defaultInstance().isManagerSetup() == false) {
            setupManager(setupManagerCallback);
        }
        else {
            // Manager already set up: the same continuation runs directly with a null error.
            setupManagerCallback.onComplete(Boolean.TRUE, null);
        }
    }

    @Override public void setupReplication(DBTaskCompleteCallback callback) {

        // Selects which database's replication the callback waits on. Each URL is server endpoint
        // + replication path + "/" + database name.
        if (IxnozoMobileConfiguration.isHybridUIDBEnabled && IxnozoMobileConfiguration.isHybridUIUpdatesAllowed &&
                IxnozoMobileConfiguration.defaultHybridUIDatabaseName != null ) {
            //IF hybridUI Database is enabled and updates to it are allowed
            //Add a wait for notification for replication complete event for hybrid UI DB
            IxnozoSDKLogger.trace(this,"Adding a wait for replication to be completed for "+ IxnozoMobileConfiguration.defaultHybridUIDatabaseName);
            String uriString = IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.dataReplicationURLPath +
                    "/" + IxnozoMobileConfiguration.defaultHybridUIDatabaseName;
            // Hybrid UI database, push only (pull false, push true); this is the replication the
            // callback waits on.
            _setupReplication(IxnozoMobileConfiguration.defaultHybridUIDatabaseName, uriString, true, false, true, callback);

            // Start replication for the normal database without waiting
            uriString = IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.dataReplicationURLPath + "/" +
                    IxnozoMobileConfiguration.defaultDatabaseName;
            // Default database, pull only, started without waiting, so the callback passed here is
            // not used on this path.
            _setupReplication(IxnozoMobileConfiguration.defaultDatabaseName, uriString, false, true ,false, callback);
        } else {
            // In the absence of hybridui database or if updates to it are not allowed
            // will start replication for defaultDatabaseName
            //Add a wait for notification for replication complete event for default DB
            IxnozoSDKLogger.trace(this,"Adding a wait for replication to be completed for " + IxnozoMobileConfiguration.defaultDatabaseName);
            String uriString = IxnozoMobileConfiguration.getServerEndpoint() + IxnozoMobileConfiguration.dataReplicationURLPath +
                    "/" + IxnozoMobileConfiguration.defaultDatabaseName;
            // Default database alone, pull only, and the callback waits on it.
            _setupReplication(IxnozoMobileConfiguration.defaultDatabaseName, uriString, true, true, false, callback);
        }
    }

    /**
     * When listenForEvent is true, this method stores the callback, subscribes this object, and
     * starts replication. Success is then signalled only by the completion notification, while a
     * failed setup result unregisters the listener and reports at once. When listenForEvent is
     * false, replication starts and its result is discarded.
     */
    private void _setupReplication(final String dbName, final String uriString, boolean listenForEvent,
                                   final boolean pull, final boolean push, final DBTaskCompleteCallback callback){
        if (listenForEvent) {
            final DBServiceHelperImpl thisServiceInstance = this;
            // The callback is stored before registering and starting because the notification
            // handler reads this field.
            this.mCallback = callback;
            PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
            IxnozoCouchbaseManager.defaultInstance().setupReplication(dbName,
                    uriString, pull, push, new DBTaskCompleteCallback() {
                        @Override
                        public void onComplete(Boolean success, DBTaskFailure err) {
                            // A successful setup result is ignored here; completion is reported by
                            // listenForInitialReplicationComplete.
                            if(!success) {
                                IxnozoSDKLogger.trace(this, "setupReplication returned false success status");
                                PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(thisServiceInstance);
                                mCallback.onComplete(success, err);
                            }
                        }
            });
        }else {
            IxnozoSDKLogger.trace("DBService: starting replication without wait.");
            IxnozoCouchbaseManager.defaultInstance().setupReplication(dbName,
                    uriString, pull, push, new DBTaskCompleteCallback() {
                        @Override
                        public void onComplete(Boolean success, DBTaskFailure err) {
                        }
                    });
        }
    }

    /**
     * Guava event bus handler for the first completed replication. It unregisters first so later
     * notifications no longer reach this object, then reports success once and clears the field so
     * it cannot fire twice.
     */
    @Subscribe
    public void listenForInitialReplicationComplete(InitialReplicationCompleteNotification notification) {

        IxnozoSDKLogger.trace(this, "Received replication complete notification");
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        if (mCallback != null) {
            mCallback.onComplete(Boolean.TRUE, null);
            mCallback = null;
        }
    }
}
