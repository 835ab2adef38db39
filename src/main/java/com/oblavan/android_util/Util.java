package com.oblavan.android_util;

import java.util.Locale;

public class Util {

    /**
     * A size as text for people: "512 B", "1.5 KiB", "3.2 MiB" (powers of 1024), or with si
     * "1.5 kB", "3.2 MB" (powers of 1000).
     */
    public static String bytesToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
