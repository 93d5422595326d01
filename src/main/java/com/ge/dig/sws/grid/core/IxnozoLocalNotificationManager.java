package com.ge.dig.sws.grid.core;

import org.json.JSONObject;

/**
 * Implements interface functionality to schedule and cancel local notifications.
 */
interface IxnozoLocalNotificationManager {

    /**
     * Schedules a local notification.
     * @param notification
     *      The notification object as a JSON object
     * @param callback
     *      The callback to notify of the response (success or error)
     */
    void scheduleNotification(JSONObject notification, IxnozoNotificationCallback callback);

    /**
     * Cancels a local notification.
     * @param notification
     *      The notification object as a JSON object
     * @param callback
     *      The callback to notify of the response (success or error)
     */
    void cancelNotification(JSONObject notification, IxnozoNotificationCallback callback);

    /**
     * Cancels all local notifications.
     * @param callback
     *      The callback to notify of the response (success or error)
     */
    void cancelAllNotifications(IxnozoNotificationCallback callback);

    /**
     * Gets all existing scheduled local notifications
     * @param callback
     *      The callback to notify of the response (success or error)
     */
    void getNotifications(IxnozoNotificationCallback callback);
}
