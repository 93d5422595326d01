/*
 * Turns the system's low-storage and storage-ok broadcasts into a DiskSpaceNotificationType and
 * posts a DiskSpaceNotification carrying it on the default NotificationBus, logging it at debug
 * level first.
 */
package com.ge.dig.sws.grid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ge.dig.sws.grid.core.notifications.DiskSpaceNotification;
import com.ge.dig.sws.grid.enums.DiskSpaceNotificationType;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

/**
 * Forwards the system's device storage broadcasts as disk space notifications.
 */
public class DeviceStorageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        String action = intent == null ? null : intent.getAction();
        // Calling equals on the constant means a null intent or null action matches neither branch
        // instead of throwing.
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            sendNotification(DiskSpaceNotificationType.LOW);
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
            sendNotification(DiskSpaceNotificationType.OK);
        }
    }

    /**
     * Nothing is de-duplicated: a repeated broadcast posts another notification.
     */
    private void sendNotification(DiskSpaceNotificationType type) {
        IxnozoSDKLogger.debug(this, "Sending a disk space notification: " + type);
        NotificationBus.defaultInstance().postNotification(new DiskSpaceNotification(type));
    }
}
