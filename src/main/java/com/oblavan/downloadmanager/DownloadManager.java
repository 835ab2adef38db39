package com.oblavan.downloadmanager;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.oblavan.android_util.classes.FileWrapper;

/**
 * Static facade: each call sends an Intent to DownloadService with a command extra and its
 * parameters, under the keys the service reads.
 */
public class DownloadManager {
    /**
     * Send request download to service
     * @param context Context to use
     * @param uri Uri string of download
     * @param directory Download directory
     * @param filename Filename of the download
     */
    public static void download(Context context, String uri, FileWrapper directory, String filename){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_DOWNLOAD);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_URL, uri);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_DIR, directory);
        intent.putExtra(DownloadService.PARAM_FILENAME, filename);

        // Because the service is started as a foreground service, on Android 8.0+ it must call
        // startForeground soon after every command, even cancel or clear, or the system stops it.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param config Configuration to apply for DownloadManager
     * @see Config
     */
    public static void init(Config config){
        // Copies the values into static fields that other classes read, so call this before any
        // request; a later call overwrites all of them.
        ConfigStatic.notificationChannelId = config.getNotificationChannelId();
        ConfigStatic.notificationIcon = config.getNotificationIcon();
        ConfigStatic.enableNotifications = config.isEnableNotifications();
        ConfigStatic.enableActivityIntent = config.isEnableActivityIntent();
        ConfigStatic.defaultDownloadDir = config.getDefaultDownloadDir();
        ConfigStatic.enableActivityActionButtons = config.isEnableActivityActionButtons();
        ConfigStatic.allowAddActionFromActivity = config.isAllowAddActionFromActivity();
    }

    /**
     * Send request to add a download to service
     * @param context Context
     * @param uri Uri string of download
     * @param directory Download directory
     * @param filename Filename of the download
     */
    public static void add(Context context, String uri, FileWrapper directory, String filename){
        Intent intent = new Intent(context, DownloadService.class);
        // Same extras as download(); only the command value differs.
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_ADD);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_URL, uri);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_DIR, directory);
        intent.putExtra(DownloadService.PARAM_FILENAME, filename);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void start(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_START);
        // The id travels as an int under PARAM_DOWNLOAD_ID, the key shared by start, cancel,
        // pause, restart, remove and resume.
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void cancel(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_CANCEL);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void pause(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_PAUSE);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void restart(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_RESTART);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void remove(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_REMOVE);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void resume(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_RESUME);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Send clear command to service
     * @param context Context
     */
    public static void clear(Context context){
        Intent intent = new Intent(context, DownloadService.class);
        // Carries no parameters besides the command.
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_CLEAR);

        ContextCompat.startForegroundService(context, intent);
    }
}
