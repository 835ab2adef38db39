package com.oblavan.android_util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.oblavan.android_util.classes.FileWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class IntentUtil {

    public static void disableDeathOnFileExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method disableDeathOnFileUriExposure = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                disableDeathOnFileUriExposure.invoke(null);
            } catch (Exception e) {
                Log.e("disableDeathOnFileExposure", Log.getStackTraceString(e));
            }
        }
    }

    public static void intentShare(Context context, Uri uri, String mime, String title) {
        disableDeathOnFileExposure();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void intentShare(Context context, Uri uri, String title) {
        // For example, "report.pdf" gives the extension "pdf", which the lookup below maps to
        // "application/pdf". A name without a dot gives "" and still reaches the share.
        String extension = FilenameUtils.getExtension(FileUtil.getFileNameFromUri(uri));

        // The share runs only when an extension string was produced; an extension MimeTypeMap does
        // not know leaves the type null.
        if (extension != null) {
            disableDeathOnFileExposure();

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(intent, title));
        }
    }

    public static void intentMailTo(Context context, String mail, String subject, String body, String title) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void intentShareMultiple(Context context, String title, File... files) {
        disableDeathOnFileExposure();

        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void intentRateApp(Activity context) {
        try {
            context.startActivity(rateIntentForUrl(context, "market://details"));
        } catch (ActivityNotFoundException e) {
            context.startActivity(rateIntentForUrl(context, "https://play.google.com/store/apps/details"));
        }
    }

    /**
     * Builds a VIEW intent from url, "?id=" and this app's package name. NEW_DOCUMENT with
     * MULTIPLE_TASK opens the store in a task of its own, and NO_HISTORY keeps it off the back
     * stack once left. No NEW_TASK is added, as the caller is an Activity.
     */
    private static Intent rateIntentForUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, context.getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Intent.FLAG_ACTIVITY_NO_HISTORY;
        intent.addFlags(flags);
        return intent;
    }

    public static void intentGooglePlay(Context context, String applicationId) {
        try {
            context.startActivity(googlePlayIntent(context, "market://details", applicationId));
        } catch (ActivityNotFoundException e) {
            context.startActivity(googlePlayIntent(context, "https://play.google.com/store/apps/details", applicationId));
        }
    }

    private static Intent googlePlayIntent(Context context, String url, String applicationId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, applicationId)));
        int flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Starting an activity from a non-Activity context requires NEW_TASK, so it is added only
        // then.
        if (!(context instanceof Activity))
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        flags |= Intent.FLAG_ACTIVITY_NO_HISTORY;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Always goes through a chooser; uri is parsed as given, with no scheme check.
     */
    public static void intentShowOnBrowser(Context context, String uri, String title) {
        context.startActivity(
                Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), title));
    }

    public static void intentOpenWithAnyActivity(Context context, Uri uri, boolean chooser, String title) {
        disableDeathOnFileExposure();

        Intent nextActivity = new Intent(Intent.ACTION_VIEW);
        nextActivity.setDataAndType(uri, "*/*");
        nextActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (chooser)
            context.startActivity(
                    Intent.createChooser(nextActivity, title));
        else try {
            context.startActivity(nextActivity);
        } catch (Exception e) {
            Log.e("openWithAnyActivity", Log.getStackTraceString(e));
            context.startActivity(
                    Intent.createChooser(nextActivity, title));
        }
    }

    /**
     * Abrir Intent para seleccionar aplicacion que abra el archivo
     *
     * @param context
     * @param uri
     * @param mimeType
     * @param chooser
     */
    public static void openWithActivity(Context context, Uri uri, String mimeType, boolean chooser, String title) {
        // Same flow as intentOpenWithAnyActivity, but with the caller's mimeType, so only apps
        // accepting it are matched.
        disableDeathOnFileExposure();

        Intent nextActivity = new Intent(Intent.ACTION_VIEW);
        nextActivity.setDataAndType(uri, mimeType);
        nextActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (chooser)
            context.startActivity(
                    Intent.createChooser(nextActivity, title));
        else try {
            context.startActivity(nextActivity);
        } catch (Exception e) {
            Log.e("openWithActivity", Log.getStackTraceString(e));
            context.startActivity(
                    Intent.createChooser(nextActivity, title));
        }
    }

    public static void openWithActivity(Context context, Uri uri, boolean chooser, String title) {
        if (uri == null)
            return;

        disableDeathOnFileExposure();

        Intent nextActivity = new Intent(Intent.ACTION_VIEW);
        nextActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        nextActivity.setDataAndType(uri, new FileWrapper(context, uri).getType());
        if (chooser)
            context.startActivity(
                    Intent.createChooser(nextActivity, title));
        else try {
            context.startActivity(nextActivity);
        } catch (Exception e) {
            Log.e("openWithActivity", Log.getStackTraceString(e));
            context.startActivity(
                    Intent.createChooser(nextActivity, title));
        }
    }

    /**
     * Opens the system folder picker; the chosen tree Uri comes back through onActivityResult
     * under requestCode. The persistable flag lets the app keep the grant across restarts once it
     * takes that permission.
     */
    public static void selectDirectoryUriPersistable(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity form, but the result goes to the fragment's onActivityResult.
     */
    public static void selectDirectoryUriPersistable(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Broadcasts the Uri so the media scanner indexes it; nothing waits for the scan.
     */
    public static void scanMediaFile(Context context, Uri uri) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }

}
