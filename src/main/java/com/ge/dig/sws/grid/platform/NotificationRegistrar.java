package com.ge.dig.sws.grid.platform;

/**
 * Notification registrar interface
 */
public interface NotificationRegistrar {

    /**
     * Register the listener with the target notification sender
     *
     * @param listener Notification listener object
     */
    void registerListener(Object listener);

    /**
     * Unregister the listener with the target notification sender
     *
     * @param listener Notification listener object
     */
    void unRegisterListener(Object listener);
}
