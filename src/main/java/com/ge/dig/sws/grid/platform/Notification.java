package com.ge.dig.sws.grid.platform;

/**
 * Notification interface
 */
public interface Notification<T> {

    /**
     * Get the specific name of the notification
     * @return Name of the notification as a string
     */
    String getName();

    /**
     * Get the payload of the notification
     * @return Payload of notification
     */
    T getPayload();
}
