/*
 * Plays one video in a VideoView with media controls, covering it with a cancelable wait dialog
 * while it loads. setVideoSource shows the dialog and sets the Uri; the prepared callback
 * dismisses it and starts playback, and the error callback dismisses it, names the error and shows
 * an alert whose dismissal finishes the activity. The view is full width in portrait and full
 * height in landscape, both when built and on configuration changes. The instance is retained
 * across activity recreation.
 */
package com.oblavan.android_util.view;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.oblavan.android_util.R;
import com.oblavan.android_util.classes.FragmentCustom;

public class VideoFragment extends FragmentCustom {

    private VideoView videoView;
    private View view;
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container is passed as root, so the layout is attached to it here.
        view = inflater.inflate(R.layout.fragment_video, container);

        videoView = view.findViewById(R.id.videoView);

        // WaitDialog needs an ActivityCustom, so the host activity must be one or this cast fails.
        waitDialog = new WaitDialog(getActivityCustom());
        waitDialog.setColor(getResources().getColor(R.color.colorAccent));
        // Back cancels the wait and closes the activity through the listener below; a touch
        // outside does not.
        waitDialog.setCancelable(true);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling while loading leaves the player, ending the host activity.
                getActivity().finish();
            }
        });

        videoView.setMediaController(new MediaController(getContext()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once the player is prepared, which is also when loading
                // ends.
                waitDialog.dismiss();
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // An error before the video is prepared leaves the wait dialog showing.
                waitDialog.dismiss();
                // The switch reads extra, which carries the detail codes; any other value keeps
                // this name.
                String error = "MEDIA_ERROR_UNKNOWN";

                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        error = "MEDIA_ERROR_IO";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        error = "MEDIA_ERROR_MALFORMED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_SYSTEM:
                        error = "MEDIA_ERROR_SYSTEM";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        error = "MEDIA_ERROR_TIMED_OUT";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        error = "MEDIA_ERROR_UNSUPPORTED";
                        break;
                }

                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage(error)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The alert has no buttons, so back or an outside touch closes it
                                // and ends the screen.
                                getActivityCustom().finish();
                            }
                        })
                        .setCancelable(true)
                        .show();

                // True marks the error handled, so VideoView shows no dialog of its own and does
                // not report completion.
                return true;
            }
        });

        // Portrait fills the width with natural height, landscape fills the height with natural
        // width; onConfigurationChanged applies the same rule later.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return view;
    }

    void setVideoSource(Uri uri) {
        // Before onCreateView has run there is no view, and the call does nothing, dialog
        // included.
        if (videoView != null) {
            waitDialog.show();
            videoView.setVideoURI(uri);
        }
    }

    @Override
    public void onPause() {
        // Playback pauses whenever the fragment leaves the foreground; nothing here resumes it.
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the player fields across recreation, which is why VideoActivity sets the
        // source only on a fresh start.
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
