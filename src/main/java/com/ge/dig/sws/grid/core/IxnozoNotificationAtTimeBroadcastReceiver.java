/*
 * Receives the alarm broadcasts scheduled by IxnozoLocalNotificationManagerImpl and delivers each
 * one in one of two ways. If a process named after this app's package is in the foreground, the
 * intent extras are copied into a JSON object and posted on the default NotificationBus as an
 * "attime" notification. Otherwise the subclass's createNotification builds a system Notification,
 * which is handed to NotificationManager. Intents with any other action are only logged.
 */
package com.ge.dig.sws.grid.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.NotificationBase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the BroadcastReceiver for receiving local notifications at a given time (in future).
 * Subclasses create the system notification shown while the app is in the background.
 *
 */
public abstract class IxnozoNotificationAtTimeBroadcastReceiver extends BroadcastReceiver {


    // Request code for this receiver
    public final int requestCode = 91916;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(IxnozoLocalNotificationManagerImpl.DISPLAY_ACTION)) {
            IxnozoSDKLogger.trace(this, "Received an unknown intent: " + intent.getAction());
        } else {
            // See if the app is in foreground.
            if (isAppForeground(context)) {
                IxnozoSDKLogger.trace(this, "App is in foreground. Sending attime notification.");
                Bundle bundle = intent.getExtras();
                JSONObject json = new JSONObject();
                // Without an extras bundle, an empty JSON object is still posted.
                if (null != bundle) {
                    try {
                        String prompt = bundle.getString("prompt");
                        String script = bundle.getString("script");
                        // org.json drops a key whose value is null, so a missing prompt, date or
                        // additional extra leaves that key out of the JSON.
                        json.put("prompt", prompt);
                        if (null != script && script.length() > 0) {
                            json.put("script", script);
                        }
                        json.put("date", bundle.getString("date"));
                        json.put("additional", bundle.getString("additional"));
                        // getInt returns 0 when the extra is missing.
                        json.put("notificationId", bundle.getInt("notificationId"));
                    } catch (JSONException e) {
                        IxnozoSDKLogger.error(this, "Error in parsing a attime notification!", e);
                    }
                }
                AtTimeNotification notif = new AtTimeNotification(json);
                NotificationBus.defaultInstance().postNotification(notif);
            } else {
                IxnozoSDKLogger.debug(this, "App is in background. Creating a local notification to wake up.");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Passes the extra key names, not their values; the subclass reads the values from
                // the intent itself.
                Notification notification = createNotification(context, intent, "prompt", "additional");
                if (notification == null || notificationManager == null) {
                    // Nothing can be shown without a notification and a notification manager, as in unit tests
                    IxnozoSDKLogger.trace(this, "I was in unit test mode.");
                } else {
                    // The current time cast to an int is the notification id, so successive alarms
                    // show as separate notifications instead of replacing each other. The cast
                    // keeps the low 32 bits, so the id may be negative.
                    notificationManager.notify((int) System.currentTimeMillis(), notification);
                }
            }
        }

    }

    /**
     * Only a process whose name equals the package name counts, so a foreground secondary process
     * of the app reads as background. A null process list also means background.
     */
    private boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    private static final class AtTimeNotification extends NotificationBase {
        public AtTimeNotification(JSONObject notice) {
            super(notice);
        }

        @Override
        public String getName() {
            return "attime";
        }
    }

    /**
     * Called only for background delivery; a null return means nothing is shown.
     */
    public abstract Notification createNotification(Context context, Intent intent, String prompt, String additional);

}
