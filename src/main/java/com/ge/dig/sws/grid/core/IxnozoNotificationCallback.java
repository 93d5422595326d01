package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.enums.NotificationError;

import org.json.JSONArray;

/**
 * Defines a callback type that can be used to notify the successful or failed
 * completion of the notification request.
 *
 */
interface IxnozoNotificationCallback {

    /**
     * error is null on success. notifications is non-null only when schedule or listing succeed,
     * and is null after either cancel call.
     */
    void onComplete(Boolean isSuccess, NotificationError error, JSONArray notifications);
}
