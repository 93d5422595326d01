/*
 * Contract for mapping notification names to script subscribers and removing them.
 */
package com.ge.dig.sws.grid.core;

public interface NotificationHandler {
    void registerSubscriber(String notificationName, String script);

    boolean unregisterSubscriber(final String eventName);
}
