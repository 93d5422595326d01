/*
 * Notification with an untyped payload and no constructor of its own, identified only by its fixed
 * name.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

public class ReplicationResumeNotification extends NotificationBase {

    @Override
    public String getName() {
        return "ReplicationResumeNotification";
    }
}
