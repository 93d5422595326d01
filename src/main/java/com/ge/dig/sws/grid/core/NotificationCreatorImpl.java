/*
 * Builds a tap-to-open Android notification. It retargets the given intent at the configured
 * activity class and wraps it in an immutable one-shot PendingIntent. Title and text come from the
 * intent's extras, with a fixed fallback string for each.
 */
package com.ge.dig.sws.grid.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import javax.inject.Inject;

public final class NotificationCreatorImpl implements NotificationCreator {
    /**
     * The same constant is used for every PendingIntent created here. With FLAG_UPDATE_CURRENT, a
     * new notification whose intent matches an earlier one replaces that pending intent's extras.
     */
    private final int requestCode;

    @Inject
    Class activityClass;

    public NotificationCreatorImpl() {
        requestCode = 91916;
    }

    public final Notification create(Context context, Intent intent, String titleKey, String textKey) {
        String title = null;
        Notification notification;
        android.app.PendingIntent pendingIntent;
        NotificationCompat.Builder builder;
        Bundle bundle;
        String text = null;
        if (intent == null) {
            IxnozoSDKLogger.error(this, "intent param is missing!");
            return null;
        }
        if (context == null) {
            IxnozoSDKLogger.error(this, "context param is missing!");
            return null;
        }
        // Without an injected class, the context's own class becomes the target, and the field
        // keeps it for later calls.
        if (activityClass == null) {
            activityClass = context.getClass();
        }
        bundle = intent.getExtras();
        intent.setClass(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //noinspection deprecation
        builder = new NotificationCompat.Builder(context);

        // A missing key, or an intent without extras, leaves the value null, so it falls through
        // to the default string below.
        if (bundle != null) {
            title = bundle.getString(titleKey);
            text = bundle.getString(textKey);
        }
        // Fall back to default title and text when missing from the bundle.
        if (title == null) {
            title = "Ixnozo Mobile Reference app";
        }

        if (text == null) {
            text = "Ixnozo Mobile Reference app";
        }
        notification = builder.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setTicker(title)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pendingIntent).build();
        // Flags are OR-ed into the built notification, so they add to whatever the builder already
        // set; FLAG_AUTO_CANCEL repeats setAutoCancel.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }
}
