package com.ge.dig.sws.grid.core;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.ge.dig.sws.grid.core.notifications.LowMemoryNotification;
import com.ge.dig.sws.grid.enums.MemoryNotificationLevel;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

/**
 * Forwards system memory warnings as low-memory notifications
 */
public class LowMemoryNotificationsReceiverImpl implements ComponentCallbacks2, LowMemoryNotificationsReceiver{

    /**
     * Configuration changes carry no memory information, so they are not handled.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ignored
    }

    @Override
    public void onLowMemory(MemoryNotificationLevel level) {
        sendNotification(level);
    }

    /**
     * Return code cheat-sheet
     * TRIM_MEMORY_RUNNING_MODERATE - 5
     * TRIM_MEMORY_RUNNING_LOW - 10
     * TRIM_MEMORY_RUNNING_CRITICAL - 15
     * TRIM_MEMORY_UI_HIDDEN - 20
     * TRIM_MEMORY_COMPLETE - 80
     * TRIM_MEMORY_BACKGROUND - 40
     * TRIM_MEMORY_MODERATE - 60
     * @param level the trim level reported by the system
     */
    @Override
    public void onTrimMemory(int level) {
        // Running-state trims (5 to 20) become Warning and background trims (40 to 80) become
        // Critical. Any other value still posts a notification, as Any.
        if (level == 5 || level == 10 || level == 15 || level == 20) {
            onLowMemory(MemoryNotificationLevel.Warning);
        } else if (level == 40 || level == 60 || level == 80) {
            onLowMemory(MemoryNotificationLevel.Critical);
        } else {
            onLowMemory(MemoryNotificationLevel.Any);
        }
    }

    @Override
    public void onLowMemory() {
        // The no-argument system callback always counts as Critical.
        IxnozoSDKLogger.warning(this, "A critical memory warning!");
        onLowMemory(MemoryNotificationLevel.Critical);
    }

    /**
     * Sends out a notification that memory is running low
     */
    private void sendNotification(MemoryNotificationLevel level) {
        IxnozoSDKLogger.warning(this, "Sending a low-memory notification: " + level.toString());
        NotificationBus.defaultInstance().postNotification(new LowMemoryNotification(level));
    }
}
