/*
 * Contract for building an Android Notification whose title and text come from intent extras.
 */
package com.ge.dig.sws.grid.core;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

public interface NotificationCreator {
    Notification create(Context context, Intent intent, String titleKey, String textKey);
}
