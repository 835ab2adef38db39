/*
 * Checks the static helpers of FileUtil, MimeTypeUtil, IntentUtil and AppUtil under Robolectric. A
 * temporary folder supplies real files, and the shadow activity and application record started
 * intents, broadcasts and permission requests. Each check calls one helper and compares its
 * result, or the recorded intent, with the expected value.
 */
package com.oblavan.android_util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** File names and types, intents and app facts. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileNamesAndTypes() throws Exception {
        File copy = new File(tmp.getRoot(), "copy.bin");
        assertTrue(FileUtil.inputStreamToFile(new ByteArrayInputStream(new byte[3000]), copy));
        assertEquals(3000, copy.length());
        // The target lies under a regular file and can't be created, so the copy reports false
        // instead of throwing.
        assertFalse(FileUtil.inputStreamToFile(new ByteArrayInputStream(new byte[1]), new File(copy, "x")));

        File report = tmp.newFile("report.pdf");
        assertEquals("report_1.pdf", FileUtil.getNotExistFile(report).getName());
        tmp.newFile("report_1.pdf");
        // The suffix goes before the extension and counts up past taken names: report_1 now
        // exists, so report_2 is next.
        assertEquals("report_2.pdf", FileUtil.getNotExistFile(report).getName());
        // A name without an extension gets its suffix at the end, and a name not yet on disk comes
        // back unchanged.
        assertEquals("notes_1", FileUtil.getNotExistFile(tmp.newFile("notes")).getName());
        assertEquals("free.txt", FileUtil.getNotExistFile(new File(tmp.getRoot(), "free.txt")).getName());

        File[] files = {new File(tmp.getRoot(), "notes"), tmp.newFolder("z"), report, tmp.newFolder("b")};
        // Folders sort before files, and each group is sorted by name.
        Arrays.sort(files, FileUtil.fileComparator());
        assertEquals(Arrays.asList("b", "z", "notes", "report.pdf"), Arrays.stream(files).map(File::getName).collect(java.util.stream.Collectors.toList()));

        // Leading and trailing spaces and symbols go and doubled separators collapse, so "
        // My--File!! _" becomes "My-File".
        assertEquals("My-File", FileUtil.parseToFilename("  My--File!! _"));
        assertEquals("gz", FileUtil.getFileExtension("a.tar.gz"));
        // A leading dot does not start an extension, so .bashrc has none and keeps its whole name
        // as its base.
        assertEquals("", FileUtil.getFileExtension(".bashrc"));
        assertEquals("a.tar", FileUtil.getBaseFileName("a.tar.gz"));
        assertEquals(".bashrc", FileUtil.getBaseFileName(".bashrc"));
        // Names come from the last path segment of content: and file: Uris, while other schemes
        // give null.
        assertEquals("c.mp4", FileUtil.getFileNameFromUri(Uri.parse("content://auth/a/b/c.mp4")));
        assertEquals("d", FileUtil.getFileNameFromUri(Uri.fromFile(new File("/x/d"))));
        assertNull(FileUtil.getFileNameFromUri(Uri.parse("https://example.com/e.mp4")));

        assertTrue(MimeTypeUtil.isImage("image/png"));
        assertFalse(MimeTypeUtil.isImage("x-image/png"));
        assertTrue(MimeTypeUtil.isVideo("video/mp4") && MimeTypeUtil.isAudio("audio/ogg")
                && MimeTypeUtil.isText("text/plain") && MimeTypeUtil.isApplication("application/pdf"));
    }

    private Intent chosen(ShadowActivity shadow) {
        // Sharing and open-with go through a chooser, whose wrapped target intent is held in
        // EXTRA_INTENT.
        return shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void intentsAreBuiltAndStarted() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Uri pdf = Uri.fromFile(tmp.newFile("r.pdf"));

        IntentUtil.intentShare(activity, pdf, "Share");
        Intent share = chosen(shadow);
        // With no type given, the type is taken from the file's extension.
        assertEquals("application/pdf", share.getType());
        assertEquals(pdf, share.getParcelableExtra(Intent.EXTRA_STREAM));
        IntentUtil.intentShare(activity, pdf, "text/x", "Share");
        assertEquals("text/x", chosen(shadow).getType());
        IntentUtil.intentShareMultiple(activity, "Share", new File("/a"), new File("/b"));
        Intent many = chosen(shadow);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        IntentUtil.openWithActivity(activity, pdf, false, "Open");
        Intent open = shadow.getNextStartedActivity();
        assertEquals(pdf, open.getData());
        assertEquals("application/pdf", open.getType());
        IntentUtil.intentOpenWithAnyActivity(activity, pdf, true, "Open");
        assertEquals("*/*", chosen(shadow).getType());

        // No store app: the https page is opened instead, in a new task from a plain context.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.other"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // It is called with the application rather than an activity, so the started intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        IntentUtil.intentGooglePlay(app, "com.other");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(web.getData(), store.getData());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Turned off again so later starts in this test are not checked.
        shadowOf(app).checkActivities(false);

        IntentUtil.selectDirectoryUriPersistable(activity, 5);
        // Both the activity form and the fragment form record the tree picker on the host
        // activity, where the result arrives.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadow.getNextStartedActivityForResult().intent.getAction());
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        IntentUtil.selectDirectoryUriPersistable(fragment, 6);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadow.getNextStartedActivityForResult().intent.getAction());

        IntentUtil.scanMediaFile(app, pdf);
        // The scan request goes out as a broadcast on the application, not as an activity start.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(pdf, scan.getData());
    }

    @Test
    public void appFactsAndPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("1.0", AppUtil.getVersionName(app));
        assertEquals(1, AppUtil.getVersionCode(app));
        assertTrue(AppUtil.checkResource(app, R.string.app_name));
        assertFalse(AppUtil.checkResource(app, 0x7f7f7f7f));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read access alone is not enough; the check needs both read and write.
        assertFalse(AppUtil.hasRWPermissions(activity));
        // Returns true when a request was made, and asks only for the permissions still missing.
        assertTrue(AppUtil.requestPermissions(activity, 3, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO));
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                new ArrayList<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once every permission is granted, nothing is requested and false comes back.
        assertFalse(AppUtil.requestPermissions(activity, 3, Manifest.permission.RECORD_AUDIO));
        assertFalse(AppUtil.requestRecordAudioPermissions(activity, 4));
        assertFalse(AppUtil.requestRWPermissions(activity, 4));
        assertTrue(AppUtil.hasRWPermissions(activity));
    }
}
