package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.enums.MemoryNotificationLevel;
import com.ge.dig.sws.grid.platform.NotificationBase;

/**
 * The level becomes the payload; every level is posted under one fixed name.
 */
public class LowMemoryNotification extends NotificationBase<MemoryNotificationLevel> {

    // <editor-fold desc="Initializers">
    /**
     * memory notification.
     * @param level new memory level
     */
    public LowMemoryNotification(MemoryNotificationLevel level) {
        super(level);
    }
    // </editor-fold desc="Initializers">

    @Override
    public String getName() {
        return "LowMemoryNotification";
    }
}
