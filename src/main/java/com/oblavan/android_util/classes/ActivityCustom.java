/*
 * Adds two helpers to AppCompatActivity. One posts code to the UI thread only while the activity
 * is alive; the other fans onActivityResult out to listeners kept in a lazily created list.
 */
package com.oblavan.android_util.classes;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCustom extends AppCompatActivity {

    public void runOnUiThreadCompat(Runnable code) {
        // Skips the code when the activity is finishing or destroyed; the two caught exception
        // types are logged and dropped.
        if (check()) {
            try {
                runOnUiThread(code);
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    private boolean check() {
        boolean valid = !isFinishing();
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            valid = valid && !isDestroyed();
        return valid;
    }

    private List<OnActivityResultListener> onActivityResultListeners;

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Listeners run after super, in registration order, and see every requestCode. A copy is
        // walked, so a callback may add or clear listeners; the change applies to the next result.
        if (this.onActivityResultListeners != null)
            for (OnActivityResultListener listener : new ArrayList<>(this.onActivityResultListeners)) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
    }

    /**
     * The list is made on the first add; a listener added twice is kept twice and called once per
     * entry.
     */
    public void addOnActivityResultListener(OnActivityResultListener listener) {
        if (this.onActivityResultListeners == null) {
            this.onActivityResultListeners = new ArrayList<>();
        }
        this.onActivityResultListeners.add(listener);
    }

    public void clearOnActivityResultListeners() {
        if (this.onActivityResultListeners != null) {
            this.onActivityResultListeners.clear();
            this.onActivityResultListeners = null;
        }
    }
}
