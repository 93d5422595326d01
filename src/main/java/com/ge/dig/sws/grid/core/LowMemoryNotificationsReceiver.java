/*
 * Takes memory warnings by level; the shown implementation posts each as a LowMemoryNotification.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.enums.MemoryNotificationLevel;

public interface LowMemoryNotificationsReceiver {
    void onLowMemory(MemoryNotificationLevel level);
}
