package com.oblavan.downloadmanager;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.oblavan.android_util.classes.FileWrapper;

/**
 * Static facade: each call sends an Intent to DownloadService with a "command" extra and its
 * parameters, and these string keys must match the ones the service reads.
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
        intent.putExtra("command", "command_download");
        intent.putExtra("param_download_uri", uri);
        intent.putExtra("param_download_dir_uri", directory);
        intent.putExtra("param_filename", filename);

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
        intent.putExtra("command", "command_add");
        intent.putExtra("param_download_uri", uri);
        intent.putExtra("param_download_dir_uri", directory);
        intent.putExtra("param_filename", filename);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void start(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "command_start");
        // The id travels as an int under "param_download_id", the key shared by start, cancel,
        // pause, restart, remove and resume.
        intent.putExtra("param_download_id", downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void cancel(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "command_cancel");
        intent.putExtra("param_download_id", downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void pause(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "command_pause");
        intent.putExtra("param_download_id", downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void restart(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "command_restart");
        intent.putExtra("param_download_id", downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void remove(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "command_remove");
        intent.putExtra("param_download_id", downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * @param context Context
     * @param downloadId Id of a download
     */
    public static void resume(Context context, int downloadId){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "command_resume");
        intent.putExtra("param_download_id", downloadId);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Send clear command to service
     * @param context Context
     */
    public static void clear(Context context){
        Intent intent = new Intent(context, DownloadService.class);
        // Carries no parameters besides the command.
        intent.putExtra("command", "command_clear");

        ContextCompat.startForegroundService(context, intent);
    }
}
