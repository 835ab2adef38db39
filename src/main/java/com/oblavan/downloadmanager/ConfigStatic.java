/*
 * Process-wide static defaults with the same names and starting values as the instance fields in
 * Config. DownloadActivity reads the action-button flags and defaultDownloadDir straight from
 * these fields.
 */
package com.oblavan.downloadmanager;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class ConfigStatic {
    protected static String notificationChannelId = "File Downloader";
    protected static int notificationIcon = android.R.drawable.stat_sys_download_done;
    protected static int notificationId = -1;

    /**
     * Filled once when the class loads, by calling the static helper below.
     */
    protected static String defaultDownloadDir = ConfigStatic.getDefaultDownloadDir();

    protected static boolean enableActivityIntent = true;
    protected static boolean enableNotifications = true;
    protected static boolean enableActivityActionButtons = true;
    protected static boolean allowAddActionFromActivity = true;

    protected static String getDefaultDownloadDir() {
        // Builds a file URI string for the Downloads folder under external storage.
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS)).toString();
    }
}
