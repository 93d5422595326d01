/*
 * Serves the /command routes that list, create and delete command documents in the default
 * database. Listing fetches every document of type command and, when a status query is given,
 * keeps only those whose ~status is in the comma-separated list. Creating validates the JSON body
 * and stores a pending command owned by the current user. The id comes from a POST-generated value
 * or a PUT path. Deleting removes a document by id. Database work finishes in callbacks, and each
 * one ends by writing a status code and optional body through sendResponse, which also completes
 * the session.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;
import com.ge.dig.sws.grid.util.JSONUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequestMapping("/command")
class CommandService {

    @RequestMapping(method = RequestMethod.GET, value = "/")
    public void getCommands(final ServiceSession session, @RequestParam(location = ParamLocation.QUERY, required = false, value = "status") String pStatus) {
        IxnozoSDKLogger.debug(this, "Fetching commands ...");
        final String status = pStatus;
        List<String> typesList = null;
        if (status != null && status.length() > 0) {
            // Splitting on a comma with any surrounding whitespace trims the values between
            // commas, so "pending , done" gives [pending, done].
            typesList = Arrays.asList(status.split("\\s*,\\s*")); // get list of status' from comma separated values
            IxnozoSDKLogger.trace(this,"Received a request to fetch commands with status as: " + status);
        }

        // The list is copied into an effectively final variable so the anonymous callback can read
        // it; typesList itself is assigned twice.
        final List<String> finalTypesList = typesList;
        List<Object> types = new ArrayList<>();
            types.add("command");
        // The database lookup narrows only by type; the status filter is applied in memory
        // afterwards.
        IxnozoCouchbaseManager.defaultInstance().getDocumentsByType(IxnozoMobileConfiguration.defaultDatabaseName, types,
                new DBTaskCompleteMapListCallback() {
                    @Override
                    public void onComplete(Boolean success, List<Map<String, Object>> resultList, DBTaskFailure failure) {
                        if (success) {
                            if (resultList != null && resultList.size() > 0) {
                                IxnozoSDKLogger.debug(this, "Found commands, count: " + resultList.size());
                                // Filter command list by status
                                if (finalTypesList != null && finalTypesList.size() > 0) {

                                    // Removal goes through the iterator, which is the supported
                                    // way to drop elements from a list while walking it.
                                    Iterator<Map<String, Object>> resultListIterator = resultList.iterator();
                                    while (resultListIterator.hasNext()) { //for filtering fetched docs
                                        Map<String, Object> resultDocument = resultListIterator.next();
                                        // A document without ~status yields null, which matches no
                                        // requested status, so it is removed.
                                        String status = (String) resultDocument.get("~status");
                                        if (!finalTypesList.contains(status)) { //if status doesn't match, remove the object
                                            resultListIterator.remove();
                                        }
                                    }
                                    int count = resultList.size();
                                    IxnozoSDKLogger.debug(this, "Filtered commands, count: " + count);
                                    // A filter that removes everything gives a 404 rather than an
                                    // empty array; with no filter, any non-empty list is returned
                                    // as it came.
                                    if (count > 0) {
                                        sendResponse(session, HttpURLConnection.HTTP_OK, resultList);
                                    } else {
                                        IxnozoSDKLogger.trace(this, "Unable to find commands matching status criteria: " + status);
                                        sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, "No commands found! Try updating status criteria.");
                                    }
                                } else {
                                    sendResponse(session, HttpURLConnection.HTTP_OK, resultList);
                                }
                            } else {
                                IxnozoSDKLogger.trace(this, "Unable to find commands by status: " + status);
                                // A null or empty result is a 404 whether or not a status filter
                                // was given.
                                sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, "No commands found!");
                            }
                        } else {
                            DBTaskFailure.FailureReason reason = failure.getFailureReason();
                            IxnozoSDKLogger.debug(this, "Unable to fetch document by type, reason: " + failure.toString());
                            sendFailureResponse(failure, reason, session);
                        }
                    }

                });
    }

    @RequestMapping(method = RequestMethod.POST, value = "/")
    public void createCommand(final ServiceSession session) {
        IxnozoSDKLogger.debug(this, "Creating a new command...");
        String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
        // The generated id joins the user name and the current time in milliseconds, so user u1 at
        // time 12345 gets cmd_u1_12345.
        String temporaryId = "cmd_" + userName + "_" + System.currentTimeMillis();
        createNewCommand(session, temporaryId, userName);
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/{cmd_id}")
    public void createCommandPUT(final ServiceSession session, @PathVariable String cmd_id) {
        IxnozoSDKLogger.debug(this, "Creating a new command...");
        // A null or empty path id is refused with a 400 before any database call.
        if (cmd_id != null && cmd_id.length() >= 1) {
            String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
            createNewCommand(session, cmd_id, userName);
        } else {
            IxnozoSDKLogger.debug(this, "Invalid command id provided!");
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid command id!");
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{cmd_id}")
    public void deleteExistingCommand(final ServiceSession session, @PathVariable String cmd_id) {
        IxnozoSDKLogger.debug(this, "Deleting an existing command...");
        if (cmd_id != null && cmd_id.length() >= 1) {
            IxnozoCouchbaseManager.defaultInstance().deleteDocument(IxnozoMobileConfiguration.defaultDatabaseName, cmd_id, new DBTaskCompleteCallback() {
                @Override
                public void onComplete(Boolean success, DBTaskFailure failure) {
                    if (success) {
                        // The empty body string makes sendResponse skip writing data, so success
                        // is a bare 200.
                        sendResponse(session, HttpURLConnection.HTTP_OK, "");
                    } else {
                        DBTaskFailure.FailureReason reason = failure.getFailureReason();
                        IxnozoSDKLogger.debug(this, "Unable to delete document, reason: " + failure.toString());
                        sendFailureResponse(failure, reason, session);
                    }
                }
            });

        } else {
            IxnozoSDKLogger.debug(this, "Invalid command id provided!");
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid command id!");
        }
    }

    /**
     * Maps the failure reason to an HTTP status, with the failure text as the body. NOT_FOUND
     * becomes 404, BAD_REQUEST becomes 400, and any other reason becomes 500.
     */
    private void sendFailureResponse(DBTaskFailure failure, DBTaskFailure.FailureReason reason, ServiceSession session) {
        switch (reason) {
            case NOT_FOUND:
                sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, failure.toString());
                break;
            case BAD_REQUEST:
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, failure.toString());
                break;
            default:
                sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, failure.toString());
                break;
        }
    }

    private void createNewCommand(final ServiceSession session, String commandDocID, String userName) {
        JSONObject jsonObject = session.request().bodyAsJsonObject();
        try {
            // uri and method are mandatory; a body lacking either gets a 400 and nothing is
            // stored.
            if (jsonObject.has("uri") && jsonObject.has("method")) {
                final String uri = jsonObject.getString("uri");
                final String method = jsonObject.getString("method");
                IxnozoSDKLogger.trace(this,"Creating a command for uri: " + uri + ", and method: " + method);
                Map<String, Object> resultMap = new HashMap<>();
                // These fields are set by the service, not the caller. The type lets getCommands
                // find the document, and every new command starts as pending, owned by the current
                // user.
                resultMap.put("type", "command");

                resultMap.put("~userid", userName);
                resultMap.put("~status", "pending");
                // Fallback channel list, used when channels is absent or when it is present but
                // not a JSON array, so a bad value is logged instead of failing the request.
                String[] defaultChannels = new String[]{"entity_" + userName};
                String jsonValue;

                if (jsonObject.has("channels")) {
                    try {
                        // Channels are expected as a JSON array
                        resultMap.put("channels", JSONUtil.jsonArrayToList(jsonObject.getJSONArray("channels")));
                    } catch (JSONException e) {
                        IxnozoSDKLogger.error(this, "Unable to add channels specified in request! Fallback to default.", e);
                        resultMap.put("channels", defaultChannels);
                    }
                } else {
                    resultMap.put("channels", defaultChannels);
                }

                // The stored request starts as a map of the whole raw body, so extra fields sent
                // by the caller are kept. uri and method are then written back as the strings read
                // above.
                Map<String, Object> requestMap = JSONUtil.jsonToMap(session.request().rawBody());
                requestMap.put("uri", uri);
                requestMap.put("method", method);

                try {
                    // headers and body are stored as their serialized JSON strings when they are
                    // JSON objects. If either is not an object, the error is only logged and that
                    // entry is not replaced.
                    if (jsonObject.has("headers")) {
                        jsonValue = jsonObject.getJSONObject("headers").toString();
                        requestMap.put("headers", jsonValue);
                    }
                } catch (JSONException e) {
                    IxnozoSDKLogger.error(this, "Error while getting headers from request!", e);
                }

                try {
                    if (jsonObject.has("body")) {
                        jsonValue = jsonObject.getJSONObject("body").toString();
                        requestMap.put("body", jsonValue);
                    }
                } catch (JSONException e) {
                    IxnozoSDKLogger.error(this, "Error while getting body from request!", e);
                }

                resultMap.put("request", requestMap);

                // Success answers 200 with the document id as the body. Any failure is a 500
                // whatever its reason, unlike the list and delete paths, which go through
                // sendFailureResponse.
                IxnozoCouchbaseManager.defaultInstance().createDocument(IxnozoMobileConfiguration.defaultDatabaseName, commandDocID, resultMap,
                        new DBTaskCompleteMapCallback() {
                            @Override
                            public void onComplete(Boolean success, Map<String, Object> resultMap, DBTaskFailure failure) {
                                if (success) {
                                    sendResponse(session, HttpURLConnection.HTTP_OK, commandDocID);
                                } else {
                                    IxnozoSDKLogger.error(this, failure.toString());
                                    sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, failure.toString());
                                }
                            }
                        });
            } else {
                IxnozoSDKLogger.error(this, "Missing mandatory key/s: uri/method");
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Missing mandatory key/s: \"uri\"/\"method\"");
            }
        } catch (JSONException e) {
            // A JSONException from reading uri or method, or an IOException from the calls above,
            // becomes a 400 carrying the exception message.
            IxnozoSDKLogger.error(this, "Invalid JSON", e);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, e.getLocalizedMessage());
        } catch (IOException e) {
            IxnozoSDKLogger.error(this, "IOException!", e);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, e.getLocalizedMessage());
        }
    }

    /**
     * Sets the status, returns the response, writes the string as bytes only when it is non-empty,
     * and completes the session. Every route in this class ends through this method or its list
     * overload.
     */
    private void sendResponse(ServiceSession session, int statusCode, String result) {
        IxnozoSDKLogger.trace(this,"returning final response as: " + statusCode);
        session.response().setStatusCode(statusCode);
        session.responseReturn(session.response());
        if(result != null && result.length() > 0) {
            session.dataReturn(result.getBytes());
        }
        session.completeSession();
    }

    /**
     * The list is serialized as a JSON array. Unlike the string overload, an empty list still
     * writes a body, [], and only null skips it.
     */
    private void sendResponse(ServiceSession session, int statusCode, List<Map<String, Object>> resultList) {
        IxnozoSDKLogger.trace("CommandService: final response: " + statusCode);
        session.response().setStatusCode(statusCode);
        session.responseReturn(session.response());
        if(resultList != null) {
            session.dataReturn(new JSONArray(resultList).toString().getBytes());
        }
        session.completeSession();
    }
}
