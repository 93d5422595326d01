package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.ReachabilityWatcherNotification;
import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.google.common.eventbus.Subscribe;

import java.util.Set;

/**
 * Manages status of reachability service by registering on the notification registrar.
 * 
 *
 */
public class ReachabilityManager {

    private Set<ReachabilityStatus> lastReachabilityStatus;

    /**
     * Start listening to notification registrar
     */
    public void startListening() {
        PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
    }

    /**
     * Stop listening to notification registrar
     */
    public void stopListening() {
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
    }

    /**
     * Determine whether service is online
     * 
     * @return whether the last reachable status contains authenticated status
     */
    public boolean isOnline() {
        // Before the first notification, or after a null payload, the service counts as offline.
        if (this.lastReachabilityStatus != null) {
            return this.lastReachabilityStatus.contains(ReachabilityStatus.Authenticated);
        }
        return false;
    }

    /**
     * Set last reachable status
     * 
     * @param notification reachable status notification
     */
    @Subscribe
    public void receivedReachabilityChange(ReachabilityWatcherNotification notification) {
        // Each notification replaces the held set, and the set is kept by reference.
        this.lastReachabilityStatus = notification.getPayload();
    }

}
