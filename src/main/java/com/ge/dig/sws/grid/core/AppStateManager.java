/*
 * Turns an app lifecycle state into an AppLifeCycleNotification on the default NotificationBus,
 * reducing every state to either Start or Stop.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.AppLifeCycleNotification;
import com.ge.dig.sws.grid.enums.AppLifeCycleEnum;

class AppStateManager {
    void handleStateChange(AppLifeCycleEnum state) {
        switch (state) {
            case Start:
                NotificationBus.defaultInstance().postNotification(new AppLifeCycleNotification(AppLifeCycleEnum.Start));
                break;
            // Resume is posted as Start, so subscribers cannot tell a resume from a start.
            case Resume:
                NotificationBus.defaultInstance().postNotification(new AppLifeCycleNotification(AppLifeCycleEnum.Start));
                break;
            case Stop:
                NotificationBus.defaultInstance().postNotification(new AppLifeCycleNotification(AppLifeCycleEnum.Stop));
                break;
            // Pause, Destroy and any unlisted state are all posted as Stop.
            case Pause:
                NotificationBus.defaultInstance().postNotification(new AppLifeCycleNotification(AppLifeCycleEnum.Stop));
                break;
            case Destroy:
                NotificationBus.defaultInstance().postNotification(new AppLifeCycleNotification(AppLifeCycleEnum.Stop));
                break;
            default:
                NotificationBus.defaultInstance().postNotification(new AppLifeCycleNotification(AppLifeCycleEnum.Stop));
                break;
        }
    }
}
