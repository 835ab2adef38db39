/*
 * Spinner that reports every selection, including picking the item already selected, which the
 * base class reports only when the selection changes. It can also build and keep a String adapter
 * that uses this library's item and drop-down layouts.
 */
package com.oblavan.android_util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.oblavan.android_util.R;

import java.util.List;

public class NDSpinner extends AppCompatSpinner {

    private ArrayAdapter<String> defaultAdapter;

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Read before super changes the selection; afterwards it would always match.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // A changed position is reported by the base class itself; only a repeat is sent here.
        // With item 2 selected, setSelection(2) calls the listener with position 2 directly.
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    /**
     * Same rule as the two-argument overload, for calls without animation.
     */
    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    /**
     * Builds an ArrayAdapter over the given list with spinner_item for the closed view and
     * spinner_dropdown_item for the open list.
     */
    public void setDefaultAdapter(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        setAdapter(adapter);
        // Kept so getDefaultAdapter can return it; a later setAdapter call with another adapter
        // does not change this field.
        defaultAdapter = adapter;
    }

    public ArrayAdapter<String> getDefaultAdapter() {
        return defaultAdapter;
    }
}
