/*
 * Offers two actions for one video: watching it in VideoActivity or downloading it through
 * DownloadManager. Callers pass the id and URL to show, which stores them in fields that the
 * button listeners and the directory picker callback read when they fire, not when they are built.
 * Downloading needs read/write permission and a saved directory that still exists. Otherwise the
 * user is asked for permission or sent to DirectorySelect, whose callback saves the chosen
 * directory to preferences and starts the same download.
 */
package com.oblavan.facebookvideodownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.DialogCustom;
import com.oblavan.android_util.classes.FileWrapper;
import com.oblavan.android_util.view.VideoActivity;
import com.oblavan.dirselect.DirectorySelect;
import com.oblavan.downloadmanager.DownloadManager;

public class VideoDialog extends DialogCustom {
    /**
     * Request code that tells the directory picker's result apart from others, such as the
     * permission request that uses 100.
     */
    private static final int REQUEST_CODE_SELECT_DOWNLOAD_DIR = 300;

    private DirectorySelect selectDownloadDir;
    private String videoId;
    private String videoUrl;
    private LinearLayout layFormats;

    public VideoDialog(ActivityCustom activityCustom) {
        super(activityCustom);
        // The picker is created once per dialog, so its callback uses whatever videoUrl and
        // videoId hold when a directory comes back.
        selectDownloadDir = new DirectorySelect(getActivityCustom(), REQUEST_CODE_SELECT_DOWNLOAD_DIR, new DirectorySelect.SelectedInterface() {
            @Override
            public void selectedUri(Uri uri) {
                // A null URI starts nothing and leaves the saved directory unchanged.
                if (uri != null) {
                    FileWrapper ddir = new FileWrapper(VideoDialog.this.getContext(), uri);
                    // Saving the URI lets later downloads skip the picker for as long as that
                    // directory exists.
                    PreferenceManager.getDefaultSharedPreferences(activityCustom)
                            .edit()
                            .putString(activityCustom.getString(R.string.pref_download_dir), uri.toString())
                            .apply();
                    DownloadManager.download(VideoDialog.this.getContext(), videoUrl, ddir, videoId);
                }
            }
        });
    }

    /**
     * The fields are set before showing, so any click, including one on a dialog shown again for a
     * new video, acts on this video.
     */
    public void show(String vidId, String vidUrl) {
        videoId = vidId;
        videoUrl = vidUrl;
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this call precedes
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_dialog);

        layFormats = findViewById(R.id.layFormats);

        View vWatch = getLayoutInflater().inflate(R.layout.video_option_item, null, false);
        Button btnWatch = vWatch.findViewById(R.id.btnOption);
        btnWatch.setText(R.string.watch_video);
        btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video URL goes in as the intent data for VideoActivity to play.
                getContext().startActivity(new Intent(getContext(), VideoActivity.class)
                        .setData(Uri.parse(videoUrl)));
                dismiss();
            }
        });

        layFormats.addView(vWatch);

        View vDownload = getLayoutInflater().inflate(R.layout.video_option_item, null, false);
        Button btnDownload = vDownload.findViewById(R.id.btnOption);
        btnDownload.setText(R.string.download_video);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.hasRWPermissions(getActivityCustom())) {
                    // use the saved download dir, otherwise ask the user to select one
                    String dDirUri = PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString(getContext().getString(R.string.pref_download_dir), null);
                    // Stays false when no directory is saved or the saved one no longer exists,
                    // and both cases fall through to the picker prompt.
                    boolean hasDdir = false;
                    if (dDirUri != null) {
                        FileWrapper ddir = new FileWrapper(getContext(), dDirUri);
                        if (ddir.exist()) {
                            DownloadManager.download(getContext(), videoUrl, ddir, videoId);
                            hasDdir = true;
                        }
                    }
                    if (!hasDdir) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.download_dir)
                                .setMessage(R.string.view_dir_select_warn)
                                .setNeutralButton(R.string.select, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int i) {
                                        // The picker answers later through selectedUri in the
                                        // constructor, which starts the download.
                                        selectDownloadDir.select(null);
                                    }
                                })
                                .show();
                    }
                } else {
                    AppUtil.requestRWPermissions(getActivityCustom(), 100);
                }
                // The dialog closes on every path, including while the permission request or the
                // picker prompt is still open.
                dismiss();
            }
        });

        layFormats.addView(vDownload);
    }

}
