/*
 * Wraps an app lifecycle value as a notification payload, which is published under the fixed name
 * returned by getName.
 */
package com.ge.dig.sws.grid.core.notifications;

import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;
import com.ge.dig.sws.grid.platform.NotificationBase;

public class AppLifeCycleNotification extends NotificationBase<AppLifeCycleEnum> {
    public AppLifeCycleNotification(AppLifeCycleEnum payload) {
        super(payload);
    }

    @Override
    public String getName() {
        return "AppLifeCycleNotification";
    }
}
