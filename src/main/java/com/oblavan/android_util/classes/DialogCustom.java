package com.oblavan.android_util.classes;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Dialog owned by an ActivityCustom, which subclasses reach through getActivityCustom.
 */
public class DialogCustom extends AppCompatDialog {
    private ActivityCustom activityCustom;

    public DialogCustom(ActivityCustom activityCustom) {
        super(activityCustom);
        this.activityCustom = activityCustom;
    }

    public ActivityCustom getActivityCustom() {
        return activityCustom;
    }
}
