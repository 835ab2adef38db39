package com.oblavan.android_util.classes;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that forwards every onActivityResult call to the listeners registered on it, in the
 * order they were added.
 */
public class FragmentCustom extends Fragment {
    private List<OnActivityResultListener> onActivityResultListeners;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is created on the first add and set back to null by clear, so null just means
        // no listeners. A copy is walked, so a callback may add or clear listeners.
        if(onActivityResultListeners != null) {
            for (OnActivityResultListener listener : new ArrayList<>(onActivityResultListeners)) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void addOnActivityResultListener(OnActivityResultListener listener) {
        if(onActivityResultListeners == null) {
            onActivityResultListeners = new ArrayList<>();
        }

        onActivityResultListeners.add(listener);
    }

    public void clearOnActivityResultListeners() {
        if(onActivityResultListeners != null) {
            onActivityResultListeners.clear();
            onActivityResultListeners = null;
        }
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Throws ClassCastException if the host activity is not an ActivityCustom, and returns null
     * when the fragment is detached.
     */
    public ActivityCustom getActivityCustom() {
        return (ActivityCustom) getActivity();
    }
}
