/*
 * Notification typed Void that carries no payload and is identified only by its fixed name.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

public class InitialReplicationCompleteNotification extends NotificationBase<Void> {

    @Override
    public String getName() {
        return "InitialReplicationCompleteNotification";
    }
}
