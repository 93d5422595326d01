/*
 * Exposes database operations as REST handlers under "db". It covers replication channels,
 * filters, start and status, document create, read, update and delete, lookup by type, closing,
 * attachments, and view queries with their subscriptions. Each handler reads path, query or body
 * values from the ServiceSession and rejects bad input with 400 before touching the database.
 * Valid work goes to mDBManager with an anonymous callback, and that callback turns success or the
 * failure reason into a status code and ends the session through a sendResponse overload. A
 * waiting replication request shares state with listenForInitialReplicationComplete: the session
 * is stored in the serviceSession field and this instance is registered as a notification
 * listener, so that method can answer later.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.core.notifications.InitialReplicationCompleteNotification;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.util.JSONUtil;
import com.ge.dig.sws.grid.util.URLUtil;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * DBService is used to provide interface for REST requests related to database ( couchbase).
 * </p>
 */
@RequestMapping("db")
class DBService {

    // for initial replication finished listener
    private ServiceSession serviceSession;

    /**
     * Backend for every handler except startReplicationRequest, which calls
     * IxnozoCouchbaseManager.defaultInstance() directly instead of using this field.
     */
    private DBManager mDBManager = IxnozoCouchbaseManager.defaultInstance();

    /*
    Replication APIs
     */

    @RequestMapping(method = RequestMethod.PUT, value = "/{db}/replication/pull")
    public void updatePullReplication(final ServiceSession session, @PathVariable String dbName) {
        // Body is either {"removeall": true} or carries "add" and/or "remove" JSON arrays of
        // channel names. removeall takes precedence, and any add/remove keys are ignored when it
        // is true.
        IxnozoSDKLogger.trace("DBService: Serving PUT on pull channels for db: " + dbName);
        JSONObject json = session.request().bodyAsJsonObject();
        // Defaults to false. A non-boolean value such as the string "true" fails the cast, is only
        // logged, and leaves the request on the add/remove path.
        boolean removeAll = false;
        try {
            // try to get removeall
            if (json.has("removeall")) {
                removeAll = (boolean) json.get("removeall");
            }
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "Invalid removeall value: " + json.toString(), e);
        } catch (ClassCastException e) {
            IxnozoSDKLogger.error(this, "Invalid removeall value: " + json.toString(), e);
        }

        // if removeall is specified, do that first and ignore other params
        if (removeAll) {
            IxnozoSDKLogger.debug("DBService: removeall on replication channels applied successfully");
            // Success gives 200. Any failure gives 500, because unlike the add/remove path there
            // is no BAD_REQUEST to 400 mapping here.
            DBTaskCompleteCallback callback = new DBTaskCompleteCallback() {
                @Override
                public void onComplete(Boolean success, DBTaskFailure error) {
                    if (success) {
                        IxnozoSDKLogger.debug("DBService: Remove all channels on pull replication applied successfully.");
                        sendResponse(session, 200, "");
                    } else {
                        IxnozoSDKLogger.error("DBService: Error in removing all channels on pull replication: " + error.toString());
                        sendResponse(session, 500, DBTaskFailure.toString(error));
                    }
                }
            };
            mDBManager.removeAllChannels(callback);
        } else {

            // make sure we have add or remove

            if (!json.has("add") && !json.has("remove")) {
                // Rejects a body with neither key before any lookups. A body with only
                // "removeall": false lands here as well.
                IxnozoSDKLogger.error("DBService: None of the add/remove/removeall channels key present! "
                        + json.toString());
                sendResponse(session, 400, "Invalid channels!");
                return;
            }

            // Each list is fetched on its own. json.get throws JSONException for an absent key,
            // and the cast fails for a non-array value; both are only logged, so the variable
            // stays null.
            JSONArray addChannels = null;

            try {
                // try to get add channels
                addChannels = (JSONArray) json.get("add");
            } catch (JSONException e) {
                IxnozoSDKLogger.error(this, "Invalid add channels: " + json.toString(), e);
            } catch (ClassCastException e) {
                IxnozoSDKLogger.error(this, "Invalid add channels: " + json.toString(), e);
            }

            JSONArray removeChannels = null;
            try {
                // try to get remove channels
                removeChannels = (JSONArray) json.get("remove");
            } catch (JSONException e) {
                IxnozoSDKLogger.error(this, "Invalid remove channels: " + json.toString(), e);
            } catch (ClassCastException e) {
                IxnozoSDKLogger.error(this, "Invalid remove channels: " + json.toString(), e);
            }

            // throw error if we have neither add or remove channels
            if (addChannels == null && removeChannels == null) {
                IxnozoSDKLogger.error("DBService: Invalid channels: " + json.toString());
                sendResponse(session, 400, "Invalid channels!");
                return;
            }

            DBTaskCompleteCallback callback = new DBTaskCompleteCallback() {
                @Override
                public void onComplete(Boolean success, DBTaskFailure error) {
                    if (success) {
                        IxnozoSDKLogger.debug("DBService: Add/Delete on replication channels applied successfully");
                        sendResponse(session, 200, "");
                    } else {
                        // The failure reason decides the status: BAD_REQUEST gives 400 and every
                        // other reason gives 500.
                        if (error.getFailureReason().equals(DBTaskFailure.FailureReason.BAD_REQUEST)) {
                            IxnozoSDKLogger.error("DBService: Error in Add/Delete on replication channels: " + error.toString());
                            sendResponse(session, 400, DBTaskFailure.toString(error));
                        } else {
                            IxnozoSDKLogger.error("DBService: Error in Add/Delete on replication channels: " + error.toString());
                            sendResponse(session, 500, DBTaskFailure.toString(error));
                        }
                    }
                }

            };
            try {
                // One of the two arguments is null when the body gave only "add" or only "remove".
                // A JSONException during conversion is answered with 400.
                mDBManager.updatePullReplicationChannels(JSONUtil.jsonArrayToList(addChannels),
                        JSONUtil.jsonArrayToList(removeChannels), callback);
            } catch (JSONException e) {
                IxnozoSDKLogger.error(this, "Channel JSON is broken ! " + json.toString());
                sendResponse(session, 400, "Invalid channels!");
            }
        }
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/{db}/replication/push")
    public void updatePushReplication(final ServiceSession session, @PathVariable String dbName) {
        // Body needs a "filter" string and may carry a "parameters" object. params stays null when
        // the parameters key is absent.
        IxnozoSDKLogger.trace("DBService: Serving PUT on push filters for replication: " + dbName);
        JSONObject json = session.request().bodyAsJsonObject();

        if (!json.has("filter")) {
            IxnozoSDKLogger.error("DBService: filter name is missing in request.");
            sendResponse(session, 400, "Filter is missing from the request.");
            return;
        }

        String filterName;
        try {
            // A JSONException from getString is answered with 400, so no manager call is made.
            filterName = json.getString("filter");
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "DBService: invalid filter: " + e.getLocalizedMessage(), e);
            sendResponse(session, 400, "Invalid filter.");
            return;
        }

        Map<String, Object> params = null;
        if (json.has("parameters")) {
            try {
                // try to get parameters
                params = JSONUtil.jsonToMap(json.get("parameters").toString());
            } catch (IOException | JSONException e) {
                IxnozoSDKLogger.error(this, "Invalid filter params value: " + json.toString(), e);
                sendResponse(session, 400, "Invalid filter params.");
                return;
            }
        }

        DBTaskCompleteCallback callback = new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure error) {
                if (success) {
                    IxnozoSDKLogger.debug("DBService: Filter update on replication channels applied successfully");
                    sendResponse(session, 200, "");
                } else {
                    IxnozoSDKLogger.error("DBService: Error in updating filter on replication: " + error.toString());
                    // Every manager failure here is answered with 400, whatever its failure
                    // reason.
                    sendResponse(session, 400, DBTaskFailure.toString(error));
                }
            }
        };
        mDBManager.updatePushReplicationFilter(filterName, params, callback);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/{dbname}/replication")
    public void startReplicationRequest(final ServiceSession serviceSession, @PathVariable String dbName, @RequestParam(location = ParamLocation.QUERY, required = false, value = "wait") String wait) {
        // Reads "replicationURL" from the body. With ?wait=true the 200 is held back until the
        // initial replication completes; otherwise it is sent once setupReplication's callback
        // reports.
        IxnozoSDKLogger.trace("DBService: Serving POST on replication for db: " + dbName);
        JSONObject body = serviceSession.request().bodyAsJsonObject();

        String replicationUrl;
        try {
            // json.get throws JSONException when the key is absent, and that is answered with 400.
            replicationUrl = (String) body.get("replicationURL");
        } catch (JSONException e) {
            IxnozoSDKLogger.error("DBService: no replication url: " + e.getLocalizedMessage());
            sendResponse(serviceSession, 400, "Invalid replicationURL");
            return;
        }
        // Rejects a null or invalid URI before any replication setup is attempted.
        if (replicationUrl == null || !URLUtil.isValidURI(replicationUrl)) {
            IxnozoSDKLogger.error("DBService: Invalid replication url: " + replicationUrl);
            sendResponse(serviceSession, 400, "Invalid replicationURL");
            return;
        }
        // Inside the anonymous callback, "this" refers to the callback object. This captured
        // reference lets the callback unregister the DBService itself.
        final DBService thisServiceInstance = this;
        // Only the exact lowercase string "true" enables waiting. Values such as "TRUE" or "1"
        // take the asynchronous path.
        if (wait != null && wait.equals("true")) {
            IxnozoSDKLogger.trace("DBService: starting replication with wait.");
            // we are waiting for replication to end.
            // store service session and register for notification
            this.serviceSession = serviceSession;
            // The session is stored and the listener registered before setupReplication runs, so a
            // completion notification arriving at once finds both in place. The field holds a
            // single session, so a later waiting request replaces the stored one.
            PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
            IxnozoCouchbaseManager.defaultInstance()
                    .setupReplication(dbName, replicationUrl, true, false, new DBTaskCompleteCallback() {
                        @Override
                        public void onComplete(Boolean success, DBTaskFailure error) {
                            // On success nothing is sent here, because the reply comes from
                            // listenForInitialReplicationComplete. On failure the listener is
                            // removed first, so a later notification cannot answer the already
                            // completed session.
                            if (!success) {
                                IxnozoSDKLogger.trace(this, "setupReplication returned false success status");
                                PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(thisServiceInstance);
                                sendResponse(serviceSession, 500, DBTaskFailure.toString(error));
                            }
                        }
                    });
        } else {
            // we don't have a wait param. Just start replication  asynchronously
            IxnozoSDKLogger.trace("DBService: starting replication without wait.");
            // No listener is registered on this path. The callback alone answers 200 or 500.
            IxnozoCouchbaseManager.defaultInstance()
                    .setupReplication(dbName, replicationUrl, true, false, new DBTaskCompleteCallback() {
                        @Override
                        public void onComplete(Boolean success, DBTaskFailure error) {
                            if (success) {
                                sendResponse(serviceSession, 200, "");
                            } else {
                                sendResponse(serviceSession, 500, DBTaskFailure.toString(error));
                            }
                        }
                    });
        }
    }

    /**
     * Guava event-bus subscriber, reached only after registerListener(this) in the waiting branch
     * of startReplicationRequest. It unregisters before replying so that a later notification does
     * not answer the same stored session again.
     */
    @Subscribe
    public void listenForInitialReplicationComplete(InitialReplicationCompleteNotification notification) {
        IxnozoSDKLogger.trace(this, "Received replication complete notification");
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        sendResponse(serviceSession, 200, "");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{dbname}/replication")
    public void getReplicationStatus(ServiceSession session, @PathVariable String dbName) {
        // Unlike the other handlers this one is synchronous. A null map means replication was
        // never set up and gives 404; otherwise the map is sent as a JSON object.
        IxnozoSDKLogger.trace("DBService: Serving GET on replication...");

        Map<String, Object> replicationStatus = mDBManager.getReplicationStatus(dbName);
        if (replicationStatus != null) {
            sendResponse(session, 200, replicationStatus);
        } else {
            IxnozoSDKLogger.error(new StringBuilder().append("DBService: error in getting replication status: ")
                    .append("replication not setup").toString());
            sendResponse(session, 404, "replication not setup");
        }
    }

    // end of replication APIs.


    /*
    Document APIs
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{db}/document/{documentId}")
    public void getDocument(final ServiceSession request, @PathVariable String dbName, @PathVariable final String documentId) {
        IxnozoSDKLogger.trace("DBService: Serving GET on document for documentID: " + documentId);


        // Failures go through sendFailureResponse, so NOT_FOUND gives 404 and anything else 500. A
        // null result map on success still yields 200, with no body.
        DBTaskCompleteMapCallback callback = new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> result, DBTaskFailure error) {
                if (!success) {
                    IxnozoSDKLogger.error("DBService: unable to get document with id: " + documentId);
                    sendFailureResponse(request, error);
                    return;
                }
                sendResponse(request, 200, result);
            }
        };

        mDBManager.getDocument(dbName, documentId, callback);
    }

    /**
     * <p>
     * Creating a New Document Based on the supplied Id.
     * If the documentId is not available then the function takes the Id from request body.
     * </p>
     */
    @RequestMapping(method = RequestMethod.POST, value = "/{db}/document/{documentId}")
    public void createDocument(final ServiceSession session, @PathVariable final String dbName, @PathVariable String documentId) {
        // Shared with createDocumentWithoutDocID, which passes a null documentId. Answers 201 with
        // the manager's result map on success.
        IxnozoSDKLogger.trace("DBService: Serving POST for creating new document for db: " + dbName);

        // A missing body gives 400 before any parsing.
        String jsonBodyData = session.request().rawBody();
        if (jsonBodyData == null) {
            sendResponse(session, 400, "Request body is mandatory.");
            return;
        }

        // convert to document
        try {
            final Map<String, Object> docMap = JSONUtil.jsonToMap(jsonBodyData);
            // The path id always wins, and the body's "_id" is used only when the path id is null.
            // POST /db/document/b2 with {"_id":"a1"} uses "b2", POST /db/document with
            // {"_id":"a1"} uses "a1", and with no _id at all a null id is passed on.
            final String docId = documentId == null && docMap.containsKey("_id") ?  (String) docMap.get("_id") : documentId;
            DBTaskCompleteMapCallback creationStatusCallback = new DBTaskCompleteMapCallback() {
                @Override
                public void onComplete(Boolean success, Map<String, Object> result, DBTaskFailure error) {
                    if (success) {
                        IxnozoSDKLogger.trace(this, "Created a new document successfully:\n" + result.toString());
                        sendResponse(session, 201, result);
                    } else {
                        IxnozoSDKLogger.debug(this, "Error creating document: \t" + error.toString());
                        // CONFLICT gives 409 and every other reason gives 500. The body text here
                        // is error.toString(), not DBTaskFailure.toString(error).
                        if (error.getFailureReason() == DBTaskFailure.FailureReason.CONFLICT) {
                            sendResponse(session, 409, error.toString());
                        } else {
                            sendResponse(session, 500, error.toString());
                        }
                    }
                }
            };
            // docMap is passed unchanged, including any "_id" entry.
            mDBManager.createDocument(dbName, docId, docMap, creationStatusCallback);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error converting request body to document!", e);
            sendResponse(session, 400, "Invalid body in request.");
        }

    }

    @RequestMapping(method = RequestMethod.POST, value = "/{db}/document")
    public void createDocumentWithoutDocID(ServiceSession session, @PathVariable String dbName) {
        // Passing null makes createDocument take the id from the body's "_id", if there is one.
        createDocument(session, dbName, null);
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/{db}/document/{documentId}")
    public void updateDocument(final ServiceSession session, @PathVariable String dbName, @PathVariable final String documentId) {
        // The path id always names the target document. A body "_id" is optional, but when present
        // it must match the path id.
        IxnozoSDKLogger.trace("DBService: Serving PUT for updating a document for db: " + dbName);

        String rawBody = session.request().rawBody();
        if (rawBody == null) {
            sendResponse(session, 400, "Request body is mandatory.");
            return;
        }

        try {
            final Map<String, Object> docMap = JSONUtil.jsonToMap(rawBody);
            // PUT /db/document/x with {"_id":"y"} gives 400, while a body without "_id" updates
            // "x". A non-string "_id" fails this cast and is caught below as a ClassCastException,
            // which gives 400.
            String id = (String) docMap.get("_id");

            if (id != null) {
                // accept request only when id is valid
                if (!id.equals(documentId)) {
                    IxnozoSDKLogger.error(this, "Invalid document id provided for updating a document!");
                    sendResponse(session, 400, "Invalid document id.");
                    return;
                }
            }

            DBTaskCompleteMapCallback updateCreationStatusCallback = new DBTaskCompleteMapCallback() {
                @Override
                public void onComplete(Boolean success, Map<String, Object> result, DBTaskFailure error) {
                    if (success) {
                        IxnozoSDKLogger.trace(this, "Updated document successfully:\n" + result.toString());
                        sendResponse(session, 200, result);
                    } else {
                        IxnozoSDKLogger.debug(this, "Error updating document: \t" + error.toString());
                        // NOT_FOUND gives 404 and every other reason gives 500.
                        if (error.getFailureReason() == DBTaskFailure.FailureReason.NOT_FOUND) {
                            sendResponse(session, 404, error.toString());
                        } else {
                            sendResponse(session, 500, error.toString());
                        }
                    }
                }
            };
            mDBManager.updateDocument(dbName, documentId, docMap, updateCreationStatusCallback);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error converting request body to document while updating an existing doc!", e);
            sendResponse(session, 400, "Invalid body in request.");
        } catch (ClassCastException e){
            IxnozoSDKLogger.error(this, "Invalid JSON", e);
            sendResponse(session, 400, "Invalid JSON in request.");
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{db}/document/{documentId}")
    public void deleteDocument(ServiceSession session, @PathVariable String dbName, @PathVariable final String documentId) {
        IxnozoSDKLogger.trace("DBService: Serving DELETE for deleting a document from db: " + dbName);


        // Every failure is answered with 404, whatever its reason. A null error falls back to a
        // fixed message.
        DBTaskCompleteCallback deleteDocumentCallback = new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure error) {
                if (success) {
                    IxnozoSDKLogger.debug(this, "Deleted document with id: " + documentId);
                    sendResponse(session, 200, "");
                } else {
                    if (error != null) {
                        IxnozoSDKLogger.error(this, "Unable to delete document with id: " + documentId + "\n Reason: " + error.toString());
                        sendResponse(session, 404, error.toString());
                    } else {
                        IxnozoSDKLogger.error(this, "Unable to delete document with id: " + documentId);
                        sendResponse(session, 404, "Unable to delete document!");
                    }
                }
            }
        };
        mDBManager.deleteDocument(dbName, documentId, deleteDocumentCallback);
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{db}/document")
    public void deleteDocumentWithDocIdInBody(ServiceSession session, @PathVariable String dbName) {
        // The body must be a JSON object with key "id" (not "_id"). It then delegates to
        // deleteDocument, so the status rules there apply.
        IxnozoSDKLogger.debug("DBService: Serving DELETE for deleting a document from db with request body containing the doc id: " + dbName);

        String rawBody = session.request().rawBody();
        if (rawBody == null) {
            sendResponse(session, 400, "Request body missing document id! Doc id is mandatory when not " +
                    "provided as part of url.");
            return;
        }
        try {
            Map<String, Object> docMap = JSONUtil.jsonToMap(rawBody);
            String docId = (String)docMap.get("id");
            // A body without "id" gives 400 before any delete is attempted.
            if(docId == null){
                IxnozoSDKLogger.error(this, "Document id is missing from the body while trying to delete a document!");
                sendResponse(session, 400, "Document id is missing from the body!");
            } else {
                deleteDocument(session, dbName, docId);
            }
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Error converting request body to document while deleting adoc!", e);
            sendResponse(session, 400, "Invalid body in request.");
        }
    }

    // returns a list of documents given a type
    @RequestMapping(method = RequestMethod.GET, value = "/{db}/type/{type}")
    public void getDocumentByType(final ServiceSession request, @PathVariable final String dbName, @PathVariable final String type) {
        IxnozoSDKLogger.trace("DBService: Serving GET on document_by_type for type: " + type);
        // A success with a null or empty list is treated as not found and gives 404. A processing
        // failure is mapped by sendFailureResponse, and a non-empty list is sent as a JSON array.
        DBTaskCompleteMapListCallback documentByTypeQueryCallback = new DBTaskCompleteMapListCallback() {
            @Override
            public void onComplete(Boolean success, List<Map<String, Object>> result, DBTaskFailure error) {
                if (success) {
                    if (result != null && result.size() > 0) {
                        IxnozoSDKLogger.trace("DBService: found documents by type: " + type);
                        sendResponse(request, 200, result);
                    } else {
                        IxnozoSDKLogger.error("DBService: unable to find document by type: " + type);
                        sendResponse(request, 404, DBTaskFailure.toString(error));
                    }
                } else {
                    IxnozoSDKLogger.error("DBService: unable to find document by type because of processing error: " + type);
                    sendFailureResponse(request, error);
                }
            }
        };
        // wrap the single type in a list of objects
        List<Object> typeList = new ArrayList<>();
        // getDocumentsByType takes a list of types, so the single path type is wrapped into a
        // one-element list.
        typeList.add(type);
        mDBManager.getDocumentsByType(dbName, typeList, documentByTypeQueryCallback);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/close")
    public void closeDB(final ServiceSession serviceSession) {
        // Not scoped to a database name: it closes through the shared manager and answers 200 or
        // 500.
        IxnozoSDKLogger.trace("DBService: Serving close db with POST...");

        DBTaskCompleteCallback closeDBCallback = new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure error) {
                if (!success) {
                    IxnozoSDKLogger.error("DBService: unable to close database");
                    sendResponse(serviceSession, 500, DBTaskFailure.toString(error));
                    return;
                }
                sendResponse(serviceSession, 200, "");
            }
        };
        mDBManager.close(closeDBCallback);
    }


    @RequestMapping(method = RequestMethod.GET, value = "/{dbname}/attachments/{documentId}")
    public void getAttachment(final ServiceSession request, @PathVariable String dbName, @PathVariable final String documentID) {
        IxnozoSDKLogger.trace("DBService: Serving getAttachments POST...");

        // Three outcomes: failure is mapped by sendFailureResponse, success with a null map gives
        // 404, and anything else gives 200 with the map as JSON.
        DBTaskCompleteMapCallback callback = new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> result, DBTaskFailure failure) {
                if (!success) {
                    IxnozoSDKLogger.error("DBService: unable to get attachment for doc: " + documentID +
                            ", reason: " + failure);
                    sendFailureResponse(request, failure);
                    return;
                }
                if (result == null) {
                    IxnozoSDKLogger.error("DBService: unable to get attachment for doc: " + documentID +
                            ", reason: " + failure);
                    sendResponse(request, 404, DBTaskFailure.toString(failure));
                    return;
                }
                sendResponse(request, 200, result);
            }
        };
        mDBManager.getDocumentAttachments(dbName, documentID, callback);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/{dbname}/attachments/{documentId}")
    public void addAttachments(final ServiceSession session, @PathVariable String dbName,
                               @PathVariable final String documentId,
                               @RequestParam(location = ParamLocation.QUERY, required = false, value = "contenttype") String contenttype,
                               @RequestParam(location = ParamLocation.QUERY, required = false, value = "name") String attachmentName) {
        IxnozoSDKLogger.trace("DBService: Serving addAttachments POST...");
        // Only a JSONException escaping handleAddAttachments is turned into a 400 here.
        try {
            handleAddAttachments(session, dbName, documentId, contenttype, attachmentName);
        } catch (JSONException e) {
            sendResponse(session, 400, "the request body is not a JSON");
        }
    }

    private void handleAddAttachments(final ServiceSession serviceSession, String dbName, final String documentId,
                                      final String contenttype, String attachmentName) throws JSONException {
        // Two modes. When both the contenttype and name query params are given, the raw body
        // becomes the attachment data. Otherwise the JSON body must supply "url" and
        // "contenttype", and a query-only name serves as the default name.
        DBStoreAttachment[] attachments;
        if ((contenttype != null) && (attachmentName != null)) {
            IxnozoSDKLogger.trace("DBService: adding attachments : data from query params case.");
            final String rawBody = serviceSession.request().rawBody();
            if (rawBody == null) {
                IxnozoSDKLogger.error("DBService: adding attachments failed: body is null");
                sendResponse(serviceSession, 400, "Invalid body");
                return;
            }
            // attachmentName is reassigned in the other branch, which makes the parameter not
            // effectively final. It therefore needs this final copy before the anonymous class can
            // capture it.
            final String name = attachmentName;
            attachments = new DBStoreAttachment[]{
                    new DBStoreDataAttachment() {
                        @Override
                        public String getContentType() {
                            return contenttype;
                        }

                        @Override
                        public String getName() {
                            return name;
                        }

                        @Override
                        public byte[] getData() {
                            // The text body is re-encoded as UTF-8 on each call.
                            return rawBody.getBytes(StandardCharsets.UTF_8);
                        }
                    }
            };
        } else {
            IxnozoSDKLogger.trace("DBService: adding attachments : no query params case.");
            JSONObject json = serviceSession.request().bodyAsJsonObject();
            // "url" is checked first, then "contenttype"; each missing key gives 400. In this mode
            // a contenttype query param is ignored.
            if (!json.has("url")) {
                IxnozoSDKLogger.error("DBService: adding attachments failed: url is missing from the request body");
                sendResponse(serviceSession, 400, "url is missing from the request body");
                return;
            }
            String tempAttachmentURL = (String) json.get("url");
            if (!json.has("contenttype")) {
                IxnozoSDKLogger.error("DBService: adding attachments failed: contenttype is missing from the request body.");
                sendResponse(serviceSession, 400, "contenttype is missing from the request body.");
                return;
            }
            final String contentType = (String) json.get("contenttype");
            // A body "name" overrides the query name. For example, ?name=a.png with no body name
            // keeps "a.png", while a body name "b.png" replaces it.
            if (json.has("name")) {
                attachmentName = (String) json.get("name");
            }
            URL attachmentURL;
            try {
                 // The URL constructor rejects text without a known protocol by throwing
                 // MalformedURLException, which is answered with 400.
                 attachmentURL = new URL(tempAttachmentURL);
            } catch (MalformedURLException e) {
                IxnozoSDKLogger.error("DBService: adding attachments failed: " + e.getLocalizedMessage());
                sendResponse(serviceSession, 400, "Invalid url.");
                return;
            }
            // Final copies are needed for capture by the anonymous DBStoreURLAttachment.
            final URL finalAttachmentURL = attachmentURL;
            final String bodyName = attachmentName;
            attachments = new DBStoreAttachment[] {
            new DBStoreURLAttachment() {

                @Override
                public URL getURL() {
                    return finalAttachmentURL;
                }

                @Override
                public String getContentType() {
                    return contentType;
                }

                @Override
                public String getName() {
                    return bodyName;
                }
            }
            } ;
        }

        // Success gives 201 with the result map; failure goes through sendFailureResponse.
        DBTaskCompleteMapCallback callback = new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> result, DBTaskFailure failure) {
                if (!success) {
                    IxnozoSDKLogger.error("DBService: unable to add attachment document : " + documentId);
                    sendFailureResponse(serviceSession, failure);
                    return;
                }
                sendResponse(serviceSession, 201, result);
            }
        };
        // In both modes the array holds exactly one attachment.
        mDBManager.addDocumentAttachments(dbName, documentId, attachments, callback);
    }

    /*
     * Stop observing query channel when the notification name is specified.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{db}/query/{viewPath}/{viewName}/{notificationName}")
    public void deleteQuerySubscription(ServiceSession session, @PathVariable String dbName, @PathVariable String viewPath, @PathVariable String viewName, @PathVariable String notificationName) {
        // Only the notification name is used, and the db, viewPath and viewName values are
        // ignored. The reply is always 200.
        mDBManager.stopQueryObserver(notificationName);
        sendResponse(session, 200, "");
    }

    /*
     * Stop observing all query channels when no notification name is specified.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{db}/query/{viewPath}/{viewName}")
    public void deleteQuerySubscription(ServiceSession session, @PathVariable String dbName, @PathVariable String viewPath, @PathVariable String viewName) {
        // Stops every query observer in the manager, not only those of this view, and always
        // replies 200.
        mDBManager.stopAllQueryObservers();
        sendResponse(session, 200, "");
    }

    /*
     * Return an error response if the view name is not specified in the request path
     */
    @RequestMapping(method = RequestMethod.POST, value = "/{db}/query/{viewPath}")
    public void invalidRequestQueryView(ServiceSession session, @PathVariable String dbName, @PathVariable String viewPath) {
        // Catches a POST that names no view and answers it with 404.
        IxnozoSDKLogger.error(this, "Invalid request, the view name is needed.");
        sendResponse(session, 404, "Invalid request, the view name is needed.");
    }


    @RequestMapping(method = RequestMethod.POST, value = "/{db}/query/{viewPath}/{viewName}")
    public void queryView(final ServiceSession session, @PathVariable String dbName, @PathVariable String viewPath, @PathVariable String viewName) {
        // Joins the path parts into one view id; for example, viewPath "design" and viewName
        // "byDate" give "design/byDate".
        String viewId = viewPath + "/" + viewName;

        String body = session.request().rawBody();
        if (body == null) {
            IxnozoSDKLogger.error(this, "Invalid request, missing body.");
            sendResponse(session, 400, "Invalid body in request.");
            return;
        }

        try {
            // Index 0 holds the QueryParameters, and index 1 holds the body's "script", or null
            // when there is none.
            final Object[] params = creteQueryParams(body);
            final QueryParameters queryParameters = (QueryParameters) params[0];

            DBViewTaskCompleteResultCallback viewResultCallback = new DBViewTaskCompleteResultCallback() {
                @Override
                public void onComplete(Boolean success, QueryResultList result, DBTaskFailure error) {
                    if (success) {
                        // With a notification name set, the subscriber is registered only after a
                        // successful query, and the result map is returned even when it has no
                        // rows. Without one, zero rows gives 404.
                        if (queryParameters.getMonitorWithNotification() != null) {
                            // creteQueryParams sets monitorWithNotification only in the branch
                            // that also fills params[1], so the script comes from that same
                            // request body.
                            mDBManager.registerSubscriber(queryParameters.getMonitorWithNotification(), (String) params[1]);
                            IxnozoSDKLogger.trace("DBService: Added a subscription for view query.");
                            Map<String, Object> queryMap = result.getAsMap();
                            sendResponse(session, 200, queryMap);
                        } else {
                            if (result != null && result.getRows() != null && result.getRows().size() > 0) {
                                IxnozoSDKLogger.trace("DBService: returning view response.");
                                sendResponse(session, 200, new JSONObject(result.getAsMap()));
                            } else {
                                IxnozoSDKLogger.error("DBService: View response not found.");
                                sendResponse(session, 404, DBTaskFailure.toString(error));
                            }
                        }
                    } else {
                        // A reported failure is mapped by sendFailureResponse (404 or 500). A
                        // failure with a null error gives 500 with an empty body.
                        if (error != null) {
                            IxnozoSDKLogger.error("DBService: error in view query: " + error.getFailureReason());
                            sendFailureResponse(session, error);
                        } else {
                            IxnozoSDKLogger.error("DBService: error in view query, server error.");
                            sendResponse(session, 500, "");
                        }
                    }
                }
            };


            // The catch below covers only the IOException thrown while parsing the body into query
            // parameters.
            mDBManager.queryView(dbName, viewId, queryParameters, viewResultCallback);
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "Invalid body in request.", e);
            sendResponse(session, 400, "Invalid body in request.");
        }
    }

    // returns the query parameters at index 0 and the subscription script (if any) at index 1
    private Object[] creteQueryParams(String body) throws IOException {
        final Object[] result = new Object[2];
        Map<String, Object> bodyMap = JSONUtil.jsonToMap(body);

        QueryParameters queryParameters;
        // When "keys" is present a key-list query is built and startkey/endkey are ignored.
        // {"keys":["a","b"]} gives a QueryByKeyList, while {"startkey":1,"endkey":5} gives a range
        // from 1 to 5, and either bound may be left unset.
        if (bodyMap.containsKey("keys")) {
            queryParameters = new QueryByKeyList();
            List keyList = (List) bodyMap.get("keys");
            ((QueryByKeyList) queryParameters).setKeyList(keyList);
        } else {
            queryParameters = new QueryByKeyRange();
            if (bodyMap.containsKey("startkey")) {
                ((QueryByKeyRange) queryParameters).setStartKey(bodyMap.get("startkey"));
            }
            if (bodyMap.containsKey("endkey")) {
                ((QueryByKeyRange) queryParameters).setEndKey(bodyMap.get("endkey"));
            }
        }
        // The order changes only when the value matches Descending's string form, ignoring case.
        // Any other value keeps the default order.
        if (bodyMap.containsKey("sortOrder") && ((String) bodyMap.get("sortOrder")).equalsIgnoreCase(QuerySortOrder.Descending.toString())) {
            queryParameters.setSortOrder(QuerySortOrder.Descending);
        }
        if (bodyMap.containsKey("limitRows")) {
            // limitRows, skipRows and includeDocuments are cast to Integer, Integer and Boolean.
            queryParameters.setLimitRows((Integer) bodyMap.get("limitRows"));
        }
        if (bodyMap.containsKey("skipRows")) {
            queryParameters.setSkipRows((Integer) bodyMap.get("skipRows"));
        }
        if (bodyMap.containsKey("includeDocuments")) {
            queryParameters.setIncludeDocuments((Boolean) bodyMap.get("includeDocuments"));
        }
        // Only a "script" turns on notification monitoring, and "notificationName" is ignored
        // without it. For {"script":"onUpdate(x)"} the name is "onUpdate", while an explicit
        // notificationName takes precedence.
        if (bodyMap.containsKey("script")) {
            result[1] = bodyMap.get("script");
            queryParameters.setMonitorWithNotification(
                    bodyMap.containsKey("notificationName") ? (String) bodyMap.get("notificationName") : getNotificationName((String) bodyMap.get("script")));
        }
        result[0] = queryParameters;
        return result;
    }

    // the notification name is the part of the script before the first "("
    private String getNotificationName(String script) {
        // Splits on a literal "(" and keeps the first piece. For example, "refresh(a,b)" gives
        // "refresh", and a script with no "(" is returned whole.
        return script.contains("(") ? script.split("[(]")[0] : script;
    }

    /*
    Private utilities
    */
    private void sendResponse(ServiceSession session, int statusCode, String content) {
        // Order matters: the status is set before the response head is returned, then the body,
        // then the session is completed. An empty or null string sends a status-only reply, and
        // getBytes() uses the platform default charset.
        IxnozoSDKLogger.trace("DBService: returning final response as: " + statusCode);
        session.response().setStatusCode(statusCode);
        session.responseReturn(session.response());
        if (content != null && content.length() > 0) {
            session.dataReturn(content.getBytes());
        }
        session.completeSession();
    }

    private void sendResponse(ServiceSession session, int statusCode, Map<String, Object> content) {
        // Delegates to the JSONObject overload. A null map yields a reply with no body.
        sendResponse(session, statusCode, content != null ? new JSONObject(content) : null);
    }

    private void sendResponse(ServiceSession session, int statusCode, List<Map<String, Object>> content) {
        // The list is serialized as a JSON array, so an empty list still sends "[]" as its body.
        IxnozoSDKLogger.trace("DBService: returning final response as: " + statusCode);
        session.response().setStatusCode(statusCode);
        session.responseReturn(session.response());
        if (content != null) {
            session.dataReturn(new JSONArray(content).toString().getBytes());
        }
        session.completeSession();
    }

    private void sendFailureResponse(ServiceSession session, DBTaskFailure failure) {
        // NOT_FOUND maps to 404 and every other reason to 500. failure must be non-null here,
        // since getFailureReason is called on it.
        sendResponse(session, failure.getFailureReason() == DBTaskFailure.FailureReason.NOT_FOUND ? 404 : 500, DBTaskFailure.toString(failure));
    }

    private void sendResponse(ServiceSession session, int statusCode, JSONObject content) {
        // Any non-null object is written, so an empty JSONObject still sends "{}".
        IxnozoSDKLogger.trace("DBService: returning final response as: " + statusCode);
        session.response().setStatusCode(statusCode);
        session.responseReturn(session.response());
        if (content != null) {
            session.dataReturn(content.toString().getBytes());
        }
        session.completeSession();
    }

}
