package com.ge.dig.sws.grid.platform;

/**
 * Notification sender interface
 */
public interface NotificationSender {

    /**
     * Post the notification to the main queue
     *
     * @param notification Notification object with any additional payload
     */
    void postNotification(NotificationBase notification);
}
