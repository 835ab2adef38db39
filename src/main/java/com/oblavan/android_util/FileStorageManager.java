package com.oblavan.android_util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileStorageManager {

    /**
     * Root paths of the mounted storages, the primary (internal) one first, then removable ones.
     * Each volume's app folder lies under its root at Android/data, which is cut off.
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            // A volume that is not mounted gives null.
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int cut = path.indexOf("/Android/data/");
            paths.add(cut > 0 ? path.substring(0, cut) : path);
        }
        return paths.toArray(new String[0]);
    }
}
