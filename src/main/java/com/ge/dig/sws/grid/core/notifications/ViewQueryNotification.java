/*
 * Notification carrying a JSON payload under a caller-chosen name; getName returns whatever name
 * the constructor received, null included.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

import org.json.JSONObject;

public class ViewQueryNotification extends NotificationBase<JSONObject> {
    private String notificationName;

    public ViewQueryNotification(String name, JSONObject payload) {
        super();
        this.notificationName = name;
        setPayload(payload);
    }

    @Override
    public String getName() {
        return notificationName;
    }
}
