/*
 * Full-screen activity that plays the video whose Uri arrives as the Intent data, through the
 * VideoFragment in its layout. A missing Uri ends it at once with RESULT_ERROR; back ends it with
 * no result set.
 */
package com.oblavan.android_util.view;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.oblavan.android_util.R;
import com.oblavan.android_util.classes.ActivityCustom;

public class VideoActivity extends ActivityCustom {
    private VideoFragment videoFragment;

    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a missing video
     * from a cancel.
     */
    private static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these come before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentVideo);

        // Only on a fresh start; after recreation the retained fragment already holds its source.
        if (savedInstanceState == null) {
            Uri video = getIntent().getData();
            if (video != null) {
                videoFragment.setVideoSource(video);
            } else {
                setResult(RESULT_ERROR);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller sees RESULT_CANCELED.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
