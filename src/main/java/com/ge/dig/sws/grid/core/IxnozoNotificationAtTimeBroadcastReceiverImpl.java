package com.ge.dig.sws.grid.core;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver registered for {@link IxnozoLocalNotificationManagerImpl#DISPLAY_ACTION} alarms.
 * Its background notification comes from {@link NotificationCreatorImpl}.
 */
public class IxnozoNotificationAtTimeBroadcastReceiverImpl extends IxnozoNotificationAtTimeBroadcastReceiver {

    private final NotificationCreatorImpl notificationCreator = new NotificationCreatorImpl();

    @Override
    public Notification createNotification(Context context, Intent intent, String prompt, String additional) {
        // A receiver's context is not an activity, so tapping the notification opens the app's
        // launcher activity instead.
        if (notificationCreator.activityClass == null) {
            notificationCreator.activityClass = launcherActivity(context);
        }
        return notificationCreator.create(context, intent, prompt, additional);
    }

    /**
     * Null when the app has no launcher activity; the creator then falls back to the context's
     * class.
     */
    private static Class launcherActivity(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
