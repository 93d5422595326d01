package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Map;

/**
 * Takes the payload map through the base constructor; the name is fixed whatever the map holds.
 */
public class MemoryUsageNotification extends NotificationBase {
    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public MemoryUsageNotification(Map<String, Object> payload) {
        super (payload);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="Notification overrides">

    @Override
    public String getName() {
        return "MemoryUsageNotification";
    }
    // </editor-fold desc="Notification overrides">
    // </editor-fold desc="Methods">

}
