package com.oblavan.android_util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

    /**
     * Margins in pixels, set on the layout params the view already has from its parent.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static int dpToPix(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
