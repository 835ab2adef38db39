package com.oblavan.android_util.view;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * PopupMenu that opens when its anchor view is clicked; a new one replaces the anchor's previous
 * click listener.
 */
public class ViewPopupMenu extends PopupMenu {

    public ViewPopupMenu(Context context, View anchor) {
        super(context, anchor);
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show();
            }
        });
    }
}
