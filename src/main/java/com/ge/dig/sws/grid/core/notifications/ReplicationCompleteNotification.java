/*
 * Notification whose name is prefixed by a direction string set at construction; the direction can
 * also be read back through getDirection.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Map;

public class ReplicationCompleteNotification extends NotificationBase<Map<String, Object>> {

    private String direction;

    @Override
    public String getName() {
        // A null direction gives a "null" prefix.
        return direction + super.getName();
    }

    public ReplicationCompleteNotification(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }
}
