/*
 * Exposes the proximity sensor under the "proximity" mapping. GET asks the ProximityManager for a
 * reading; POST registers a script for ProximityNotification events and then answers as GET does;
 * DELETE drops the subscription and stops the sensor. Replies are written from ProximityCallback
 * implementations, so a GET can complete later, when the manager delivers the first sensor
 * reading.
 */
package com.ge.dig.sws.grid.services;

import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.core.NotifyServiceManager;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Service class for Proximity Sensor
 *
 */
@RequestMapping("proximity")
public class ProximitySensorService extends BaseService {

    /**
     * Shared with ProximityNotification.getName, so scripts registered under it match the posted
     * readings.
     */
    public static final String PROXIMITY_NOTIFICATION_NAME = "ProximityNotification";

    @Inject
    ProximityManager mManager;

    /**
     * Gets the current Device Proximity Sensor data
     *
     * @param serviceSession ServiceSession having Request and other meta information
     */
    @RequestMapping(method = RequestMethod.GET, value = "/")
    public void getProximity(final ServiceSession serviceSession) {
        IxnozoSDKLogger.debug(this, "Trying to get Proximity sensor data...");
        // The session is captured as final because this callback can run after the method returns,
        // from the sensor listener.
        ProximityCallback callback = new ProximityCallback() {
            @Override
            public void onComplete(boolean success, JSONObject result, String message) {
                if (success) {
                    serviceSession.respondWithStatusCodeAndJSON(200, result);
                    IxnozoSDKLogger.debug(this, "get Proximity data success.");
                } else {
                    // Failures answer 500 with the manager's text, for example when the sensor is
                    // missing or a first reading is still awaited.
                    serviceSession.respondWithStatusCodeAndBody(500, message);
                    IxnozoSDKLogger.error(this, "get Proximity data failed: " + message);
                }
            }
        };

        mManager.getProximity(callback);
    }

    /**
     * Subscribes to the Device Proximity Sensor Event
     *
     * @param session ServiceSession having Request and other meta information
     */
    @RequestMapping(method = RequestMethod.POST, value = "/")
    public void subscribeProximityEvent(ServiceSession session) {
        IxnozoSDKLogger.debug(this, "Trying to add a subscription for Proximity sensor notification event...");
        // For a missing, non-string or blank script, the helper has already sent a 400 and
        // completed the session, so nothing more is written.
        String script = getScriptFromBodyAndHandleErrors(session.request().bodyAsJsonObject(), session);
        if (script == null) {
            return;
        }
        NotifyServiceManager.defaultInstance().registerSubscriber(PROXIMITY_NOTIFICATION_NAME, script);
        IxnozoSDKLogger.trace(this, "Added a subscription for Proximity sensor notification event: "
                + PROXIMITY_NOTIFICATION_NAME);
        // Respond with the current known proximity value
        getProximity(session);
    }

    /**
     * Unsubscribe from the Device Proximity Sensor Event
     *
     * @param serviceSession ServiceSession having Request and other meta information
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/")
    public void unsubscribeProximityEvent(final ServiceSession serviceSession) {
        ProximityCallback callback = new ProximityCallback() {
            @Override
            public void onComplete(boolean success, JSONObject result, String message) {
                if (success) {
                    serviceSession.respondWithStatusCodeAndJSON(200, result);
                    IxnozoSDKLogger.debug(this, "unsubscribe Proximity Event success.");
                } else {
                    serviceSession.respondWithStatusCodeAndBody(500, message);
                    IxnozoSDKLogger.error(this, "unsubscribe Proximity Event failure:" + message);
                }
            }
        };

        // The subscription is removed before the sensor is stopped, and the callback sends the
        // reply; the shown manager always reports success with a null result, so the reply is 200.
        NotifyServiceManager.defaultInstance().unregisterSubscriber(PROXIMITY_NOTIFICATION_NAME);
        IxnozoSDKLogger.trace(this, "Removed subscription for Proximity sensor notification event: "
                + PROXIMITY_NOTIFICATION_NAME);
        mManager.stopProximity(callback);
    }

}
