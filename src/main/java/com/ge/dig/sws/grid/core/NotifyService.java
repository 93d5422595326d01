/*
 * Handles the routes under notify; each reads a ServiceSession and finishes it with a status code
 * and an optional body. Event routes validate the notification name and a script taken from the
 * JSON body, then record name-to-script subscriptions in the NotifyServiceManager singleton. For
 * DocumentChangedNotification the key becomes name/docid, and registration waits for an
 * asynchronous database lookup of that document. The attime routes pass scheduling, listing and
 * cancelling to the platform's local notification manager, and handleAtTimeError maps its
 * NotificationError results to HTTP codes.
 */
package com.ge.dig.sws.grid.core;

import static com.ge.dig.sws.grid.enums.RequestMethod.DELETE;
import static com.ge.dig.sws.grid.enums.RequestMethod.GET;
import static com.ge.dig.sws.grid.enums.RequestMethod.POST;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.ge.dig.sws.grid.annotations.PathVariable;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.NotificationError;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequestMapping("notify")
class NotifyService {
    /**
     * Shared database manager, used both to confirm that a document exists and to attach change
     * listeners to it.
     */
    private DBManager mDBManager = IxnozoCouchbaseManager.defaultInstance();
    /**
     * Source of the local notification manager behind every attime route.
     */
    Platform platform = PlatformImpl.getInstance();

    /**
     * Plain event subscription; passing a null docid makes doSubscription register the bare name.
     */
    @RequestMapping(method = POST, value = "/events/{notificationName}")
    public void subscribeAnEvent(ServiceSession serviceSession, @PathVariable String notificationName) {
        doSubscription(serviceSession, notificationName, null);
    }

    /**
     * Document-scoped variant; the docid only matters when the name is
     * DocumentChangedNotification.
     */
    @RequestMapping(method = POST, value = "/events/{notificationName}/{docid}")
    public void subscribeAnEventOnDocumentChanges(ServiceSession serviceSession, @PathVariable String notificationName, @PathVariable String docid) {
        doSubscription(serviceSession, notificationName, docid);
    }

    /**
     * Validation runs in a fixed order and stops at the first failure with a 400: blank name,
     * missing script key, a script that is not a string, then a blank script. Other names register
     * at once and answer 201. DocumentChangedNotification also needs a docid and sends its reply
     * from the database callback instead.
     */
    private void doSubscription(final ServiceSession serviceSession,
            final String notificationName, final String docid) {
        IxnozoSDKLogger.trace("NotifyService: subscription for an event.");

        if (notificationName == null || notificationName.trim().length() < 1) {
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid notification name in uri.");
            return;
        }

        JSONObject body = serviceSession.request().bodyAsJsonObject();
        if (!body.has("script")) {
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Missing script element from body");
            return;
        }

        final String jsFunc;
        try {
            // The cast throws ClassCastException when script holds a number or a JSON null, e.g.
            // {"script": 5}, and that is caught alongside JSONException.
            jsFunc = (String) body.get("script");
        } catch (JSONException | ClassCastException e) {
            IxnozoSDKLogger.error("NotifyService: no script key: " + e
                    .getLocalizedMessage());
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid script");
            return;
        }

        if (jsFunc == null || jsFunc.trim().length() < 1) {
            IxnozoSDKLogger.error("NotifyService: Invalid script: " + jsFunc);
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid script");
            return;
        }

        // Only this exact, case-sensitive name takes the document path, and it is the only name
        // that requires a docid; a docid sent with any other name is ignored.
        if (notificationName.equals("DocumentChangedNotification")) {
            if (docid == null) {
                IxnozoSDKLogger.error("NotifyService: DocID missing from DocumentChangedNotification request!");
                sendResponse(serviceSession, HTTP_BAD_REQUEST,
                        "DocID missing from DocumentChangedNotification request!");
                return;
            }

            // Same key format the unsubscribe and lookup routes rebuild, e.g.
            // DocumentChangedNotification/abc for docid abc.
            final String docChangeNotificationName = notificationName + "/" + docid;

            // Runs when getDocument finishes, so the 201 or 400 reply is sent from here rather
            // than from doSubscription. The subscriber is recorded before the change listener is
            // attached. The listener is given the combined key and the platform's notification
            // sender.
            DBTaskCompleteMapCallback dbTaskOnMapCompleteCallback = new DBTaskCompleteMapCallback() {
                @Override
                public void onComplete(Boolean success, Map<String, Object> data, DBTaskFailure failure) {
                    // Any failed lookup is reported as a missing document, whatever the failure
                    // was.
                    if (!success) {
                        String message = "Document with id: " + docid + " doesn't exist.";
                        IxnozoSDKLogger.error(message);
                        sendResponse(serviceSession, HTTP_BAD_REQUEST, message);
                        return;
                    }

                    NotifyServiceManager.defaultInstance().registerSubscriber(docChangeNotificationName, jsFunc);
                    DocumentChangeNotificationBus listener = new DocumentChangeNotificationBus(docChangeNotificationName,
                            PlatformImpl.getInstance().getNotificationSender());

                    // Changes are watched in the default database, the same one getDocument
                    // checked.
                    mDBManager.subscribeToChanges(IxnozoMobileConfiguration.defaultDatabaseName, docid, listener);
                    IxnozoSDKLogger.trace("NotifyService: added a subscriber for DocumentChangedNotification event: " + notificationName);
                    sendResponse(serviceSession, HTTP_CREATED, "");

                }
            };

            // Check if the document corresponding to the document id actually exists.
            mDBManager.getDocument(IxnozoMobileConfiguration.defaultDatabaseName, docid, dbTaskOnMapCompleteCallback);
        } else {
            NotifyServiceManager.defaultInstance().registerSubscriber(notificationName, jsFunc);
            IxnozoSDKLogger.trace("NotifyService: added a subscriber for event: " + notificationName);
            sendResponse(serviceSession, HTTP_CREATED, "");
        }
    }


    /**
     * Delegates with a null docid, so the key is the bare name.
     */
    @RequestMapping(method = DELETE, value = "/events/{notificationName}")
    public void unsubscribeAnEvent(ServiceSession serviceSession, @PathVariable String notificationName) {
        unsubscribeAnEvent(serviceSession, notificationName, null);
    }

    @RequestMapping(method = DELETE, value = "/events/{notificationName}/{docid}")
    public void unsubscribeAnEvent(ServiceSession serviceSession, @PathVariable String notificationName, @PathVariable String docid) {
        IxnozoSDKLogger.trace("NotifyService: un-subscribe for an event.");
        if (notificationName == null || notificationName.trim().length() < 1) {
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid notification name in uri.");
            return;
        }

        // Rebuilds the same key doSubscription used: the name alone, or name/docid, e.g.
        // DocumentChangedNotification/abc.
        String fullName = notificationName + (docid != null ? "/" + docid : "");

        // Status follows the manager's result: 200 when it reports a removal, otherwise 404 with a
        // body naming the key.
        if (NotifyServiceManager.defaultInstance().unregisterSubscriber(fullName)) {
            sendResponse(serviceSession, HTTP_OK, "");
        } else {
            sendResponse(serviceSession, HTTP_NOT_FOUND, fullName + " is not registered!");
        }
    }

    /**
     * Asks the manager to drop all subscribers and answers 200 with no body, whatever the outcome.
     */
    @RequestMapping(method = DELETE, value = "/events")
    public void unsubscribeAllEvents(ServiceSession serviceSession) {
        IxnozoSDKLogger.trace("NotifyService: un-subscribe for all events.");

        NotifyServiceManager.defaultInstance().unregisterAllSubscribers();
        sendResponse(serviceSession, HTTP_OK, "");
    }

    @RequestMapping(method = GET, value = "/events/{notificationName}")
    public void hasSubscribedForEvent(ServiceSession serviceSession, @PathVariable String notificationName) {
        hasSubscribedForEvent(serviceSession, notificationName, null);
    }

    /**
     * Same key rule as unsubscribe; answers 200 with no body, or 404 naming the key.
     */
    @RequestMapping(method = GET, value = "/events/{notificationName}/{docid}")
    public void hasSubscribedForEvent(ServiceSession serviceSession, @PathVariable String notificationName, @PathVariable String docid) {
        IxnozoSDKLogger.trace("NotifyService: checking subscription for an event.");
        if (notificationName == null || notificationName.trim().length() < 1) {
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid notification name in uri.");
            return;
        }

        String fullName = notificationName + (docid != null ? "/" + docid : "");

        if (NotifyServiceManager.defaultInstance().hasSubscription(fullName)) {
            sendResponse(serviceSession, HTTP_OK, "");
        } else {
            sendResponse(serviceSession, HTTP_NOT_FOUND, fullName + " is not registered!");
        }
    }

    @RequestMapping(method = GET, value = "/events")
    public void getAllSubscribers(ServiceSession serviceSession) {
        IxnozoSDKLogger.trace("NotifyService: get all subscribers.");

        sendResponse(serviceSession, HTTP_OK, NotifyServiceManager.defaultInstance().getAllSubscribers());
    }


    /**
     * Date and prompt must both be present as non-blank strings, but the whole body, not just
     * those two fields, goes to the scheduler. On success the reply is 201 with the scheduler's
     * JSON array; otherwise handleAtTimeError maps the error.
     */
    @RequestMapping(method = POST, value = "/attime")
    public void scheduleANotification(ServiceSession serviceSession) {
        IxnozoSDKLogger.trace("NotifyService: schedule a notification.");

        JSONObject body = serviceSession.request().bodyAsJsonObject();
        if (!(body.has("date") && body.has("prompt"))) {
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Missing either of date/prompt element from body");
            return;
        }

        String date;
        String prompt;
        try {
            date = (String) body.get("date");
            prompt = (String) body.get("prompt");
        } catch (JSONException | ClassCastException e) {
            IxnozoSDKLogger.error("NotifyService: invalid date/prompt element im body: " + e
                    .getLocalizedMessage());
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid elements");
            return;
        }

        if (date == null || date.trim().length() < 1 || prompt == null || prompt.trim().length() < 1) {
            IxnozoSDKLogger.error("NotifyService: Invalid date/prompt element: " + date);
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid date/prompt element");
            return;
        }

        // The reply is sent from this callback, so this handler method can return before the
        // client gets its answer.
        IxnozoNotificationCallback callback = new IxnozoNotificationCallback() {
            @Override
            public void onComplete(Boolean success, NotificationError error, JSONArray result) {
                if (success) {
                    IxnozoSDKLogger.trace("NotifyService: scheduled a notification.");
                    sendResponse(serviceSession, HTTP_CREATED, result.toString());
                } else {
                    handleAtTimeError(error, serviceSession);
                }
            }
        };

        platform.LocalNotificationManager().scheduleNotification(body, callback);
    }

    /**
     * Maps scheduler errors to status codes: INVALID_INPUT gives 400, NOT_FOUND gives 404, and
     * EXCEPTION or any other value gives 500. The error's toString text is sent as the body.
     */
    private void handleAtTimeError(NotificationError notificationError, ServiceSession serviceSession) {
        switch (notificationError) {
            case INVALID_INPUT:
                IxnozoSDKLogger.error("NotifyService: handleAtTimeError: " + notificationError.toString());
                sendResponse(serviceSession, HTTP_BAD_REQUEST, notificationError.toString());
                break;
            case EXCEPTION:
                IxnozoSDKLogger.error("NotifyService: handleAtTimeError: " + notificationError.toString());
                sendResponse(serviceSession, HTTP_INTERNAL_ERROR, notificationError.toString());
                break;
            case NOT_FOUND:
                IxnozoSDKLogger.error("NotifyService: handleAtTimeError: " + notificationError.toString());
                sendResponse(serviceSession, HTTP_NOT_FOUND, notificationError.toString());
                break;
            default:
                IxnozoSDKLogger.error("NotifyService: handleAtTimeError: " + notificationError.toString());
                sendResponse(serviceSession, HTTP_INTERNAL_ERROR, notificationError.toString());
                break;
        }
    }

    /**
     * Replies from the callback: 200 with the returned JSON array as text, or a status mapped by
     * handleAtTimeError.
     */
    @RequestMapping(method = GET, value = "/attime")
    public void getAllScheduledNotifications(final ServiceSession serviceSession) {
        IxnozoSDKLogger.trace("NotifyService: Get all scheduled notifications.");

        IxnozoNotificationCallback callback = new IxnozoNotificationCallback() {
            @Override
            public void onComplete(Boolean success, NotificationError error, JSONArray result) {
                if (success) {
                    sendResponse(serviceSession, HTTP_OK, result.toString());
                } else {
                    handleAtTimeError(error, serviceSession);
                }
            }
        };

        platform.LocalNotificationManager().getNotifications(callback);
    }

    /**
     * Cancels through the manager and replies 200 with no body on success.
     */
    @RequestMapping(method = DELETE, value = "/attime")
    public void deleteAllScheduledNotifications(final ServiceSession serviceSession) {
        IxnozoSDKLogger.trace("NotifyService: Delete all scheduled notifications.");

        IxnozoNotificationCallback callback = new IxnozoNotificationCallback() {
            @Override
            public void onComplete(Boolean success, NotificationError error, JSONArray result) {
                if (success) {
                    sendResponse(serviceSession, HTTP_OK, "");
                } else {
                    handleAtTimeError(error, serviceSession);
                }
            }
        };

        platform.LocalNotificationManager().cancelAllNotifications(callback);
    }

    @RequestMapping(method = DELETE, value = "/attime/{notificationId}")
    public void deleteAScheduledNotification(final ServiceSession serviceSession, @PathVariable String notificationId) {
        IxnozoSDKLogger.trace("NotifyService: Deleting a scheduled notification.");

        if (notificationId == null || notificationId.trim().length() < 1) {
            sendResponse(serviceSession, HTTP_BAD_REQUEST, "Invalid notificationId in uri.");
            return;
        }

        IxnozoNotificationCallback callback = new IxnozoNotificationCallback() {
            @Override
            public void onComplete(Boolean success, NotificationError error, JSONArray result) {
                if (success) {
                    sendResponse(serviceSession, HTTP_OK, "");
                } else {
                    handleAtTimeError(error, serviceSession);
                }
            }
        };

        // cancelNotification takes a JSON object, so the path id is wrapped under the
        // notificationId key.
        JSONObject at = new JSONObject();
        try {
            at.put("notificationId", notificationId);
            platform.LocalNotificationManager().cancelNotification(at, callback);
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "Error to cancel notification. Incorrect notification id", e);
        }
    }

    /**
     * The status is set and the response head returned before any body bytes, and completeSession
     * runs last. A null or empty body sends no data, as the empty-string replies in this class do.
     */
    private void sendResponse(ServiceSession serviceSession, int statusCode, String body) {
        IxnozoSDKLogger.trace("NotifyService: returning final response as: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());
        if (body != null && body.length() > 0)
            serviceSession.dataReturn(body.getBytes());
        serviceSession.completeSession();
    }

    /**
     * Map variant: a non-null map is written as one JSON object, e.g. a map of a to 1 becomes
     * {"a":1}; a null map sends only the status.
     */
    private void sendResponse(ServiceSession serviceSession, int statusCode, Map<String, ?> map) {
        IxnozoSDKLogger.trace("NotifyService: returning final response as: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());

        if (map != null) {
            JSONObject jsonResponse = new JSONObject(map);
            serviceSession.dataReturn(jsonResponse.toString().getBytes());
        }

        serviceSession.completeSession();
    }
}
