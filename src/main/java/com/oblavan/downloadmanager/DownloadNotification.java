/*
 * Drives one system notification per download, keyed by notificationId, through a single builder
 * that is reused across updates, so actions and the content intent persist between posts.
 * notifyProgress posts an ongoing percent bar; notify posts a final, dismissible message and drops
 * the bar. Both post under the same id, so each call replaces the previous one. Buttons accumulate
 * on the builder until removeAllButtons, and only appear in posts made after they are added.
 * Pending intent request codes are derived from the id, which keeps each download's actions apart.
 */
package com.oblavan.downloadmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblavan.android_util.NotificationUtil;

public class DownloadNotification {

    /**
     * On Android N and above, all download notifications share this group so the system can bundle
     * them.
     */
    public static final String NOTIFICATION_GROUP_ID = "DownloadingGroup";
    private Context context;
    private int notificationId;
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManagerCompat;

    public DownloadNotification(Context context, String channelId, int notificationId){
        // High priority affects alerting only below Android O; from O on, the channel's importance
        // decides.
        builder = new NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManagerCompat = NotificationManagerCompat.from(context);
        this.notificationId = notificationId;
        this.context = context;
    }


    /**
     * currentVal is read as a percent against a max of 100 and is ignored when isIndeterminate is
     * true.
     */
    public void notifyProgress(String title, String subText, int currentVal, boolean isIndeterminate, int icon){
        builder.setContentTitle(title)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, currentVal, isIndeterminate);
        // From N on, subText appears in the header and the content line is cleared; older versions
        // have no room there, so the text moves to the content line.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setGroup(NOTIFICATION_GROUP_ID);
            builder.setSubText(subText);
            builder.setContentText(null);
        }else{
            builder.setContentText(subText);
            builder.setSubText(null);
        }

        notificationManagerCompat.notify(notificationId, builder.build());
    }

    public void setCancelButton(Intent serviceIntent){
        // The request code is unique per id and button; for id 3, cancel, resume, pause and
        // content give -13, -14, -15 and -24.
        builder.addAction(0, context.getString(R.string.dm_menu_cancel), getServicePendingIntent(serviceIntent, -4 * notificationId - 1));
    }

    public void setResumeButton(Intent serviceIntent){
        // addAction appends, so calling a set*Button twice without removeAllButtons shows the
        // button twice.
        builder.addAction(0, context.getString(R.string.dm_menu_resume), getServicePendingIntent(serviceIntent, -4 * notificationId - 2));
    }

    public void setPauseButton(Intent serviceIntent){
        builder.addAction(0, context.getString(R.string.dm_menu_pause), getServicePendingIntent(serviceIntent, -4 * notificationId - 3));
    }

    public void setContentIntent(Intent activityIntent){
        builder.setContentIntent(getActivityPendingIntent(activityIntent, -8 * notificationId));
    }


    public void removeAllButtons(){
        NotificationUtil.removeAllAction(builder);
    }

    public void notify(String title, String contentText, String subText, int icon){
        // A progress of 0 with max 0 removes the bar, and ongoing false lets the user swipe the
        // notice away.
        builder.setContentTitle(title)
                .setSmallIcon(icon)
                .setContentText(contentText)
                .setSubText(subText)
                .setOngoing(false)
                .setProgress(0, 0, false)
                .setOnlyAlertOnce(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setGroup(NOTIFICATION_GROUP_ID);

        notificationManagerCompat.notify(notificationId, builder.build());
    }

    private PendingIntent getServicePendingIntent(Intent intent, int requestCode){
        // FLAG_UPDATE_CURRENT swaps in the newest intent's extras for an existing request code; a
        // null intent gives a button or tap that does nothing.
        if(intent != null) return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return null;
    }

    private PendingIntent getActivityPendingIntent(Intent intent, int requestCode){
        if(intent != null) return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return null;
    }

    /**
     * Removes only this download's notification; cancelAll clears every notification the app has
     * posted.
     */
    public void cancel(){
        notificationManagerCompat.cancel(notificationId);
    }

    public static void cancelAll(Context appContext){
        NotificationManagerCompat.from(appContext).cancelAll();
    }
}
