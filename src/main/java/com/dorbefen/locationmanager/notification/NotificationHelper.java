/*
 * Builds the low-importance, ongoing notification that a foreground location worker shows, first
 * registering its channel on Android 8.0 and later, where a notification needs one.
 */
package com.dorbefen.locationmanager.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The notification shown while a location worker runs in the foreground.
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "TSLocationManager";

    public static Notification getNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Runs on every call; registering an existing channel ID again keeps that channel and
            // only updates its name and description, so repeated calls leave one channel.
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Getting location")
                .setOngoing(true)
                .build();
    }
}
