package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.enums.ReachabilityStatus;
import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Set;

/**
 * The payload is a set, so several statuses can travel in one notification.
 */
public class ReachabilityWatcherNotification extends NotificationBase<Set<ReachabilityStatus>> {

    // <editor-fold desc="Methods">
    // <editor-fold desc="Initializers">
    public ReachabilityWatcherNotification(Set<ReachabilityStatus> payload) {
        super(payload);
    }
    // </editor-fold desc="Initializers">
    // <editor-fold desc="Notification overrides">

    @Override
    public String getName() {
        return "ReachabilityWatcherNotification";
    }
    // </editor-fold desc="Notification overrides">
    // </editor-fold desc="Methods">
}
