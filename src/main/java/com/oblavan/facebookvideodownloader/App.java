/*
 * Configures the download library once when the process starts, turning on notifications and
 * activity action buttons. The directory last picked in VideoDialog, saved under the
 * pref_download_dir key, becomes the default. Every setter runs before init receives the config.
 */
package com.oblavan.facebookvideodownloader;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.oblavan.downloadmanager.Config;
import com.oblavan.downloadmanager.DownloadManager;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String dDirUri = pref.getString(getString(R.string.pref_download_dir), null);
        Config config = new Config()
                .setEnableActivityIntent(true)
                .setEnableNotifications(true)
                .setNotificationChannelId("Downloader")
                .setNotificationIcon(R.drawable.ic_stat_fb_download)
                .setEnableActivityActionButtons(true)
                .setAllowAddActionFromActivity(false);
        // On a first run nothing is saved yet, so no default directory is put on the config.
        if (dDirUri != null) {
            config.setDefaultDownloadDir(dDirUri);
        }
        DownloadManager.init(config);
    }
}
