/*
 * Dialog without a title that shows a progress bar on a transparent window, optionally tinted with
 * a colour set beforehand.
 */
package com.oblavan.android_util.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import com.oblavan.android_util.R;
import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.DialogCustom;

public class WaitDialog extends DialogCustom {

    private ProgressBar progressBar;
    /**
     * -1 means no tint, so setColor(-1), which is opaque white, leaves the bar untinted.
     */
    private int color = -1;

    public WaitDialog(ActivityCustom context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wait_dialog_layout);

        progressBar = findViewById(R.id.progressBar);
        // The tint is applied only here, when the dialog is first built, so setColor must be
        // called before the first show.
        if (color != -1) {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        // A transparent window background leaves only the progress bar visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setColor(int color) {
        this.color = color;
    }
}
