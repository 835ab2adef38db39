/*
 * Runs as a foreground service that takes download commands from start intents, keeps the
 * downloads in a Downloads list, and mirrors each download's events into its own notification and
 * an optional bound Callback. onStartCommand turns each intent's command and extras into calls on
 * the list. Each Download gets a callback from downloadCallback that rebuilds its notification on
 * the main looper and forwards the event to the client. The list is restored from shared
 * preferences as JSON in onCreate and written back when the service stops itself, which happens
 * once no download is connecting, downloading or paused. Notification buttons send intents back to
 * this same service.
 */
package com.oblavan.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.NotificationUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.FileWrapper;
import com.oblavan.android_util.classes.ToastCustom;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Service for downloading files and manage downloads
 */
public class DownloadService extends Service {

    // commands and parameters for intents
    public static final String COMMAND = "command";
    /**
     * Extra keys read in onStartCommand; PARAM_DOWNLOAD_DIR carries a parcelable FileWrapper and
     * PARAM_DOWNLOAD_ID an int where 0 means no id was given.
     */
    public static final String PARAM_DOWNLOAD_URL = "param_download_uri";
    public static final String PARAM_DOWNLOAD_DIR = "param_download_dir_uri";
    public static final String PARAM_FILENAME = "param_filename";
    public static final String PARAM_DOWNLOAD_ID = "param_download_id";
    public static final String COMMAND_DOWNLOAD = "command_download";    // download right now
    public static final String COMMAND_ADD = "command_add";              // just add to list, no downloading right now
    public static final String COMMAND_START = "command_start";          // start downloading
    public static final String COMMAND_PAUSE = "command_pause";          // pause downloading
    public static final String COMMAND_RESUME = "command_resume";        // resumes downloading
    public static final String COMMAND_CANCEL = "command_cancel";        // cancel downloading
    public static final String COMMAND_REMOVE = "command_remove";        // removes from the list
    public static final String COMMAND_RESTART = "command_restart";      // restarts downloading
    public static final String COMMAND_CLEAR = "command_clear";          // clear downloads that are not running

    private static final String LOG_TAG = "DownloadService";
    /**
     * Shared-preferences key under which saveData writes, and loadData reads, the Gson JSON of the
     * whole Downloads list.
     */
    public static final String DATA_KEY = "pref_downloads_3496asd_download_manager";
    /**
     * Static, so isIsRunning can report it without a bound instance; it is set at the end of init
     * and cleared in stopService and onDestroy.
     */
    private static boolean isRunning = false;   // is this service running?
    private Downloads downloads;
    /**
     * Bound to the main looper, so every notification update posted from the download callbacks
     * runs on the main thread.
     */
    private Handler handler;
    /**
     * Only one client at a time; every forward checks it for null, so events are dropped while
     * nobody has set a callback.
     */
    private Callback callback;
    private ServiceBinder serviceBinder = new ServiceBinder();

    /**
     * Returned from onBind so a bound client can reach this instance, call getDownloads and set
     * its Callback.
     */
    public class ServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
    // empty constructor
    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is returned for every bind.
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init runs before any onStartCommand, so the foreground notification and the restored
        // list exist before the first command is handled.
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // parse commands
        if(intent != null && intent.getStringExtra(COMMAND) != null) {
            String command = intent.getStringExtra(COMMAND);
            String url = intent.getStringExtra(PARAM_DOWNLOAD_URL);
            FileWrapper dir = intent.getParcelableExtra(PARAM_DOWNLOAD_DIR);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            // getIntExtra falls back to 0, so 0 stands for a missing id and every id-based branch
            // below then does nothing.
            int downloadId = intent.getIntExtra(PARAM_DOWNLOAD_ID, 0);
            // COMMAND_DOWNLOAD adds and starts at once, while COMMAND_ADD only adds; both need a
            // url and a directory and do nothing when createDownload refuses a duplicate URL.
            if(command.equals(COMMAND_DOWNLOAD)) {
                if(url != null && dir != null) {
                    Download download = createDownload(url, dir, filename);
                    if(download != null) {
                        downloads.add(download);
                        // The new download is looked up again by its id; add has put it at index
                        // 0.
                        downloads.startById(download.getId());
                    }
                }
            } else if(command.equals(COMMAND_ADD)) {
                if(url != null && dir != null) {
                    Download download = createDownload(url, dir, filename);
                    if(download != null) {
                        downloads.add(download);
                    }
                }
            } else if(command.equals(COMMAND_PAUSE)) {
                if(downloadId != 0) {
                    downloads.pauseById(downloadId);
                }
            } else if(command.equals(COMMAND_RESUME)) {
                if(downloadId != 0) {
                    downloads.resumeById(downloadId);
                }
            } else if(command.equals(COMMAND_CANCEL)) {
                if(downloadId != 0) {
                    downloads.cancelById(downloadId);
                }
            } else if(command.equals(COMMAND_REMOVE)) {
                if(downloadId != 0) {
                    downloads.removeById(downloadId);
                }
            } else if(command.equals(COMMAND_RESTART)) {
                if(downloadId != 0) {
                    downloads.restartById(downloadId);
                }
            } else if(command.equals(COMMAND_START)) {
                if(downloadId != 0) {
                    downloads.startById(downloadId);
                }
            } else if(command.equals(COMMAND_CLEAR)) {
                // Removes only cancelled, prepared, errored or finished entries; active ones stay
                // in the list.
                downloads.clear();
            }
        }

        // Runs after every command, including add, pause and cancel, so the service saves and
        // stops itself whenever no download is left connecting, downloading or paused.
        checkDownloading();
        // Not sticky, so the system does not recreate the service after killing it; the list comes
        // back on the next onCreate from whatever saveData last stored.
        return START_NOT_STICKY;
    }

    /**
     * Reads the static flag, so callers can check it before binding or starting the service.
     */
    public static boolean isIsRunning() {
        return isRunning;
    }

    private void init() {
        // The channel has to exist before startForeground posts its notification on that channel.
        NotificationUtil.createNotificationChannel(this, ConfigStatic.notificationChannelId, NotificationManager.IMPORTANCE_LOW);
        // Moves the service into the foreground right away with a notification that shows only the
        // title; stopService takes it down again.
        startForeground(ConfigStatic.notificationId, getForegroundNotification());
        handler = new Handler(Looper.getMainLooper());
        // loadData leaves downloads null when nothing is stored or parsing fails, hence the
        // fallback to an empty list below.
        loadData();
        if (downloads == null)
            downloads = new Downloads();
        // Attached after loading because a list built by Gson carries no listener; it only relays
        // list changes to the current Callback.
        downloads.setChangeListener(new Downloads.ChangeListener() {
            @Override
            public void onAdd(int position) {
                if(callback != null)
                    callback.onAdd(position);
            }

            @Override
            public void onRemove(int position) {
                if(callback != null)
                    callback.onRemove(position);
            }

            @Override
            public void onClear(Integer[] positions) {
                if(callback != null)
                    callback.onClear(positions);
            }
        });
        isRunning = true;
    }

    // get foreground notification (shows while the service is running in foreground)
    private Notification getForegroundNotification() {
        // Tapping opens DownloadActivity; FLAG_UPDATE_CURRENT makes the PendingIntent keyed by
        // notificationId take this intent's extras.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), ConfigStatic.notificationChannelId)
                .setSmallIcon(ConfigStatic.notificationIcon)
                .setContentIntent(PendingIntent.getActivity(this, ConfigStatic.notificationId, activityIntent(), PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentTitle(getString(R.string.dm_notification_title));
        return builder.build();
    }

    // creates a download
    private Download createDownload(String url, FileWrapper dir, String filename) {
        // Any entry with the same URL, whatever its status, blocks the new one; the user gets a
        // toast and the caller gets null.
        if(downloads.containsDownloadUrl(url)) {
            ToastCustom.showText(getApplicationContext(), getString(R.string.dm_url_already_exists), Toast.LENGTH_SHORT);
            return null;
        }
        Download download = new Download(contextProvider());
        download.initialize(url, dir, filename);
        // The callback is built for this download's id, so each download gets its own
        // notification.
        download.setCallback(downloadCallback(download.getId()));
        return download;
    }

    // returns callback for the download
    private Download.Callback downloadCallback(int id) {
        // One notification object per download, shared by all the callback methods below; with
        // notifications disabled it stays null and only the forwarding to the Callback runs.
        final DownloadNotification notification;
        if(ConfigStatic.enableNotifications)
            notification = new DownloadNotification(getApplicationContext(), ConfigStatic.notificationChannelId, id);
        else
            notification = null;
        return new Download.Callback() {
            @Override
            public void onConnect(Download download, HttpURLConnection connection) {
                if(notification != null) {
                    // Each state change cancels the shown notification, then posts a rebuilt one
                    // carrying the buttons that fit the new state.
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ConfigStatic.enableActivityIntent)
                                notification.setContentIntent(activityIntent());
                            notification.removeAllButtons();
                            // While connecting, only a cancel button is offered, with an
                            // indeterminate bar at 0.
                            notification.setCancelButton(cancelIntent(download.getId()));
                            notification.notifyProgress(
                                    getString(R.string.dm_status_connecting),
                                    getString(R.string.dm_starting_download),
                                    0, true,
                                    android.R.drawable.stat_sys_download);
                        }
                    });
                }
                if(callback != null)
                    callback.onConnect(download, connection);
            }

            @Override
            public void onStart(Download download, DownloadInfo info) {
                if(notification != null) {
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notification.removeAllButtons();
                            notification.setCancelButton(cancelIntent(download.getId()));
                            // A pause button is offered only when the download reports that it can
                            // be resumed.
                            if(download.isResumable())
                                notification.setPauseButton(pauseIntent(download.getId()));
                            notification.notifyProgress(download.getResolvedFilename(),
                                    getString(R.string.dm_starting_download),
                                    download.getProgress(),
                                    true,
                                    android.R.drawable.stat_sys_download);
                        }
                    });
                }
                if(callback != null)
                    callback.onStart(download, info);
            }

            @Override
            public void onProgress(Download download, final int progress, final long downloaded, final long total, final long speed) {
                if(notification != null) {
                    // Unlike the state-change events, progress skips cancel() and only posts a new
                    // progress state.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With a known total the bar is determinate and the text is the
                            // downloaded and total sizes from Util.bytesToString joined by a
                            // slash; with a total of 0 or less only the downloaded size shows and
                            // the bar is indeterminate.
                            if (total > 0) {
                                String downloadedStr = Util.bytesToString(downloaded, false);
                                String totalStr = Util.bytesToString(total, false);
                                String info = downloadedStr + "/" + totalStr;
                                notification.notifyProgress(download.getResolvedFilename(), info, progress, false, android.R.drawable.stat_sys_download);
                            } else {
                                String downloadedStr = Util.bytesToString(downloaded, false);
                                notification.notifyProgress(download.getResolvedFilename(), downloadedStr, progress, true, android.R.drawable.stat_sys_download);
                            }
                        }
                    });
                }
                if(callback != null)
                    callback.onProgress(download, progress, downloaded, total, speed);
            }

            @Override
            public void onPause(Download download) {
                if(notification != null) {
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notification.removeAllButtons();
                            notification.setCancelButton(cancelIntent(download.getId()));
                            notification.setResumeButton(resumeIntent(download.getId()));
                            // A paused download keeps a determinate bar only when its total size
                            // is known, and it uses the done icon while paused.
                            if(download.getTotal() > 0) {
                                notification.notifyProgress(download.getResolvedFilename(),
                                        getString(R.string.dm_status_pause),
                                        download.getProgress(),
                                        false,
                                        android.R.drawable.stat_sys_download_done);
                            } else
                                notification.notifyProgress(download.getResolvedFilename(),
                                        getString(R.string.dm_status_pause),
                                        download.getProgress(),
                                        true,
                                        android.R.drawable.stat_sys_download_done);
                        }
                    });
                }
                if(callback != null)
                    callback.onPause(download);
            }

            @Override
            public void onResume(Download download) {
                if(notification != null) {
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notification.removeAllButtons();
                            notification.setCancelButton(cancelIntent(download.getId()));
                            if(download.isResumable())
                                notification.setPauseButton(pauseIntent(download.getId()));
                            notification.notifyProgress(download.getResolvedFilename(),
                                    getString(R.string.dm_starting_download),
                                    download.getProgress(),
                                    true,
                                    android.R.drawable.stat_sys_download);
                        }
                    });
                }
                if(callback != null)
                    callback.onResume(download);
            }

            @Override
            public void onSuccess(final Download download, final FileWrapper targetFile) {
                IntentUtil.scanMediaFile(getApplicationContext(), targetFile.getUri());
                if(notification != null) {
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The finished notification has no buttons, and tapping it opens the
                            // file through a chooser instead of the activity.
                            notification.setContentIntent(completeIntent(targetFile.getUri()));
                            notification.removeAllButtons();
                            notification.notify(download.getResolvedFilename(),
                                    getString(R.string.dm_status_success),
                                    null,
                                    android.R.drawable.stat_sys_download_done);
                        }
                    });
                }
                if(callback != null)
                    callback.onSuccess(download, targetFile.getUri());
                // Success, cancel and error end a download, so each one checks again; if no
                // download is still active, the list is saved and the service stops.
                checkDownloading();
            }

            @Override
            public void onCancel(final Download download) {
                if(notification != null) {
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notification.removeAllButtons();
                            notification.notify(download.getResolvedFilename(),
                                    getString(R.string.dm_status_cancel),
                                    null,
                                    android.R.drawable.stat_sys_download_done);
                        }
                    });
                }
                if(callback != null)
                    callback.onCancel(download);
                checkDownloading();
            }

            @Override
            public void onError(final Download download, Exception e) {
                // The exception's message is shown as a toast, and the full stack trace goes to
                // the log.
                ToastCustom.showText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                if(notification != null) {
                    notification.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notification.removeAllButtons();
                            notification.notify(download.getResolvedFilename(),
                                    getString(R.string.dm_status_error),
                                    null,
                                    android.R.drawable.stat_sys_download_done);
                        }
                    });
                }
                if(callback != null)
                    callback.onError(download, e);
                checkDownloading();
            }
        };
    }

    /**
     * Replaces any earlier client; passing null stops all forwarding.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Download events take the same form as Download.Callback except that onSuccess receives the
     * file's Uri; the last three relay list changes from Downloads.
     */
    interface Callback {
        void onConnect(Download download, HttpURLConnection connection);
        void onStart(Download download, DownloadInfo downloadInfo);
        void onProgress(Download download, int progress, long downloaded, long total, long speed);
        void onPause(Download download);
        void onResume(Download download);
        void onSuccess(Download download, Uri targetFile);
        void onCancel(Download download);
        void onError(Download download, Exception e);
        // download items list updates
        void onAdd(int position);
        void onRemove(int position);
        void onClear(Integer[] positions);
    }

    // notification intent (when tap on notification's body -> opens a DownloadActivity)
    private Intent activityIntent() {
        return new Intent(this, DownloadActivity.class);
    }

    // notification cancel button intent
    private Intent cancelIntent(int downloadId) {
        // Targets this service, so tapping the button runs onStartCommand with COMMAND_CANCEL and
        // this download's id; the pause and resume intents below work the same way.
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_CANCEL);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);
        return intent;
    }

    // notification pause button intent
    private Intent pauseIntent(int downloadId) {
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_PAUSE);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);
        return intent;
    }

    // notification resume button intent
    private Intent resumeIntent(int downloadId) {
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_RESUME);
        intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, downloadId);
        return intent;
    }

    // intent for opening downloaded file (if notification's body tapped)
    private Intent completeIntent(Uri uri) {
        IntentUtil.disableDeathOnFileExposure();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String filename = FileUtil.getFileNameFromUri(uri);
        String extension = FileUtil.getFileExtension(filename);
        // The MIME type comes from the file name's extension; an unknown extension gives null, and
        // the intent then has no type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setDataAndType(uri, mime);
        // Read and write grants are added only on Lollipop and later, and only for URIs whose
        // scheme is not file, such as content URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Wrapped in a chooser titled with dm_open_file, so the user picks the app that opens the
        // file.
        return Intent.createChooser(intent, getString(R.string.dm_open_file));
    }

    /**
     * Returns the live list rather than a copy; changes made through it skip the save-and-stop
     * check that onStartCommand runs.
     */
    public Downloads getDownloads() {
        return downloads;
    }

    /**
     * Paused downloads count as running, so a paused download keeps the service and its foreground
     * notification alive.
     */
    private void checkDownloading() {
        // if no running downloads now -> stop it
        if(!downloads.isDownloading())
            stopService();
    }

    // stop service, save data to preferences
    private void stopService() {
        // Saved first, while downloads still holds the final state.
        saveData();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here as well, for a destruction that does not go through stopService.
        isRunning = false;
    }

    // save downloads to shared preferences (to load them later)
    private void saveData() {
        try {
            // If serialization throws, the catch logs it and nothing is written, so the previously
            // saved list stays in place.
            Gson gson = new Gson();
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString(DATA_KEY, gson.toJson(downloads))
                    .apply();
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    // load downloads from shared preferences
    private void loadData() {
        try {
            String json = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(DATA_KEY, null);
            Gson gson = new Gson();
            // With no saved key, json is null, fromJson returns null and the size() call below
            // throws; the catch logs that, and init then creates an empty list.
            downloads = gson.fromJson(json, Downloads.class);
            for (int i = 0; i < downloads.size(); i++) {
                Download download = downloads.get(i);
                // Context providers and callbacks are not restored from JSON, so each loaded
                // download gets new ones, including a new notification object.
                download.setContextProvider(contextProvider());
                download.setCallback(downloadCallback(download.getId()));
                // downloads that were running when saved get the error status
                if(download.getStatus() == Download.STATUS_CONNECTING ||
                        download.getStatus() == Download.STATUS_DOWNLOADING ||
                        download.getStatus() == Download.STATUS_PAUSE) {
                    // Without this, isDownloading would count these entries as running and the
                    // service would never stop, even though nothing is transferring right after
                    // loading.
                    download.setStatus(Download.STATUS_ERROR);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Hands each Download the application context when asked, rather than the service itself.
     */
    private Download.ContextProvider contextProvider() {
        return new Download.ContextProvider() {
            @Override
            public Context getContext() {
                return getApplicationContext();
            }
        };
    }
}
