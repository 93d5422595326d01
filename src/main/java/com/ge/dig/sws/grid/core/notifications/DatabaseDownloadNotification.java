/*
 * Notification for a map payload under a fixed name; its constructor takes no payload.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.Map;

public class DatabaseDownloadNotification extends NotificationBase<Map<String, Object>> {
	 public DatabaseDownloadNotification() {
		super();
	}

	@Override
    public String getName() {
        return "DatabaseDownloadNotification";
    }
}
