/*
 * Notification reporting a disk space state, either LOW or OK, under a fixed name.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.enums.DiskSpaceNotificationType;
import com.ge.dig.sws.grid.platform.NotificationBase;

public class DiskSpaceNotification extends NotificationBase<DiskSpaceNotificationType> {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public DiskSpaceNotification() {
        // The no-argument form defaults to LOW, so a notification created without a type reports
        // low disk space.
        this(DiskSpaceNotificationType.LOW);
    }
    public DiskSpaceNotification(DiskSpaceNotificationType payload) {
        super(payload);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="Notification overrides">

    @Override
    public String getName() {
        return "DiskSpaceNotification";
    }
    // </editor-fold desc="Notification overrides">
    // </editor-fold desc="Methods">

}
