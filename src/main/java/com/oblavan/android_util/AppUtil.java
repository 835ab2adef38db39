/*
 * Static helpers over an Android Context: reading the app's own version, checking and requesting
 * runtime permissions, copying text to the clipboard and testing whether a resource id resolves.
 * The request methods return false below API 21 without checking. Otherwise they test grants with
 * the same ContextCompat.checkSelfPermission call as the has... methods and return true only when
 * a system prompt was started. The user's answer arrives later in the activity's permission-result
 * callback under the given request code.
 */
package com.oblavan.android_util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.util.ArrayList;
import java.util.List;

public class AppUtil {
    public static String getVersionName(Context context) {
        try {
            // Looks up the app's own package; if it is not found, the result is null here and 0
            // from getVersionCode.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    public static long getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat reads the long version code on newer platforms and the int
            // versionCode on older ones, so callers get one long on every API level.
            return PackageInfoCompat.getLongVersionCode(pInfo);
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }

    public static boolean hasRWPermissions(Activity activity) {
        return hasReadPermissions(activity) && hasWritePermissions(activity);
    }

    public static boolean hasReadPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity.getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity.getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity.getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestRecordAudioPermissions(Activity activity, int request_code) {
        // Below LOLLIPOP, false comes back just as it does when the permission is already granted,
        // so false alone does not prove the permission is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        if (hasRecordAudioPermissions(activity)) {
            return false;
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, request_code);
            return true;
        }
    }

    public static boolean requestRWPermissions(Activity activity, int request_code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        // Both read and write must be granted; if either is missing, both are requested together.
        if (hasReadPermissions(activity) && hasWritePermissions(activity)) {
            return false;
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request_code);
            return true;
        }
    }

    public static boolean hasPermissions(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity.getBaseContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setClipboardText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is the clip's description; the copied content is text.
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Only permissions not yet granted are requested. For example, with CAMERA granted and
     * RECORD_AUDIO missing, only RECORD_AUDIO is passed. With none missing, or no arguments,
     * nothing is requested and false is returned.
     */
    public static boolean requestPermissions(Activity activity, int request_code, String ...permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        List<String> requestPermissionList = new ArrayList<>();

        for(String el : permission) {
            if(!hasPermissions(activity, el)) {
                requestPermissionList.add(el);
            }
        }

        if (requestPermissionList.size() == 0) return false;

        ActivityCompat.requestPermissions(activity, requestPermissionList.toArray(new String[0]), request_code);

        return true;
    }

    public static boolean checkResource(Context context, int resId)
    {
        try {
            if (context == null) return false;
            // getResourceName throws for an unknown id, and the catch turns that into false.
            return context.getResources().getResourceName(resId) != null;
        }
        catch (Exception e) {
            Log.e(AppUtil.class.getName(), Log.getStackTraceString(e));
            return false;
        }
    }
}
