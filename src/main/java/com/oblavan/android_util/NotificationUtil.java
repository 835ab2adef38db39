package com.oblavan.android_util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtil {

    /**
     * Channels exist only from Android O; the id also serves as the channel's name.
     */
    public static void createNotificationChannel(Context context, String channelId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, importance));
        }
    }

    /**
     * Drops every action added to the builder, so fresh buttons can be set.
     */
    public static void removeAllAction(NotificationCompat.Builder builder) {
        builder.mActions.clear();
    }
}
