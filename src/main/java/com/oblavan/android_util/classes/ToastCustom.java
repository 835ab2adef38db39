/*
 * Shows a toast from any context and logs, rather than throws, the errors that showing can raise.
 * An Activity context gets the toast at once, and only while the activity is neither finishing nor
 * destroyed. Any other context gets it posted to the main looper, so background threads may call
 * it too.
 */
package com.oblavan.android_util.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

public class ToastCustom {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static void showText(final Context context, final String text, final int length) {
        if(!checkContext(context)) return;
        // The Activity path shows the toast on the calling thread and does not post it.
        if (context instanceof Activity) {
            if (checkActivity(context)) {
                try {
                    Toast.makeText(context, text, length).show();
                } catch (IllegalStateException | IllegalArgumentException | WindowManager.BadTokenException ex) {
                    // Showing can still fail after the checks; the error is logged and the toast
                    // is dropped.
                    Log.e(ToastCustom.class.getName(), Log.getStackTraceString(ex));
                }
            }
        } else {
            // Posting to the main looper lets a background thread pass an application or service
            // context.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(checkContext(context)) {
                            Toast.makeText(context, text, length).show();
                        }
                    } catch (IllegalStateException | IllegalArgumentException | WindowManager.BadTokenException ex) {
                        Log.e(ToastCustom.class.getName(), Log.getStackTraceString(ex));
                    }
                }
            });
        }
    }

    private static boolean checkActivity(Context context) {
        Activity activity = (Activity) context;

        boolean valid = !activity.isFinishing();
        // isDestroyed exists only from API 17, so older devices check only isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            valid = valid && !activity.isDestroyed();
        }

        return valid;
    }

    private static boolean checkContext(Context context) {
        return context != null;
    }

}
