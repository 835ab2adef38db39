/*
 * Drives the app through Robolectric, starting from its launcher screen. It checks the settings
 * App hands to the download manager, the main screen and its menu, and the video dialog opened
 * from a typed address. It then checks watching in VideoActivity, downloading by way of
 * permission, folder picker and DownloadService, and the About screen's hand-offs. The
 * Storage.Resolver shadow and Storage.tree let a folder URI stand for a subfolder of the temporary
 * folder, so downloaded files can be read from disk. Only tests that download create a TestServer,
 * and the runDownload helper plays the host that runs the service the activity asked for.
 */
package com.oblavan.facebookvideodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.oblavan.Storage;
import com.oblavan.TestServer;
import com.oblavan.android_util.view.VideoActivity;
import com.oblavan.downloadmanager.ConfigStatic;
import com.oblavan.downloadmanager.DownloadActivity;
import com.oblavan.downloadmanager.DownloadService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The app from its launcher screen, with Robolectric as Android. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Storage.Resolver.class)
public class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never download, which is why stopServer checks it first.
     */
    private TestServer server;

    /** Reads the settings App handed to the download manager. */
    static class Settings extends ConfigStatic {
        static String channel() { return notificationChannelId; }
        static int icon() { return notificationIcon; }
        static String dir() { return defaultDownloadDir; }
        static boolean add() { return allowAddActionFromActivity; }
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private MainActivity launch() {
        // Resolves the launcher intent from the package manager, so the test opens whichever
        // activity is declared as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup carries the activity through create, start and resume, so its views are ready to
        // use.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    /** Types the address, presses the button and returns the video dialog's two option buttons. */
    private Button[] openOptions(MainActivity main, String address) {
        ((EditText) main.findViewById(R.id.edtUrl)).setText(address);
        main.findViewById(R.id.btnVideo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VideoDialog && dialog.isShowing());
        LinearLayout formats = dialog.findViewById(R.id.layFormats);
        // Child 0 is the watch option and child 1 the download option, as the tests use them.
        return new Button[]{(Button) formats.getChildAt(0), (Button) formats.getChildAt(1)};
    }

    private void savePref(String dir) {
        // commit writes the value before returning, so it is in place before App or the activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_download_dir), dir).commit();
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Plays the host: delivers the started service intent and waits for its download to end. */
    private File runDownload(File expected) throws Exception {
        // The activity does not run the download itself. It starts a service, and the intent for
        // that service must carry the download command.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.COMMAND_DOWNLOAD, command.getStringExtra(DownloadService.COMMAND));
        // Starts the service with flags 0 and start id 1 and returns the live instance, so its
        // downloads can be polled.
        DownloadService service = Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1).get();
        // Polls up to 500 times at 20 ms, about 10 seconds, for status 5. Each pass idles the main
        // looper so that callbacks posted there run.
        for (int i = 0; i < 500 && service.getDownloads().get(0).getStatus() != 5; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(5, service.getDownloads().get(0).getStatus());
        assertArrayEquals(server.data, Files.readAllBytes(expected.toPath()));
        return expected;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startConfiguresDownloadsAndShowsTheLauncherScreen() throws Exception {
        // The preference is saved before onCreate is called again, so App reads it as the default
        // download folder.
        savePref("content://saved/tree");
        // Runs App's start-up code again, because Robolectric created the application before the
        // preference was saved.
        app.onCreate();
        assertEquals("Downloader", Settings.channel());
        assertEquals(R.drawable.ic_stat_fb_download, Settings.icon());
        assertEquals("content://saved/tree", Settings.dir());
        assertFalse(Settings.add());

        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.edtUrl).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnVideo).getVisibility());

        View root = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the whole window at the screen's size, because nothing has done so
        // before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(screen));
        // Writes the screenshot relative to the working folder, creating the folder first.
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ShadowActivity shadow = shadowOf(main);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.menuDownloads));
        assertEquals(DownloadActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.menuAbout));
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badAddressOnlyShowsAToast() {
        MainActivity main = launch();
        ((EditText) main.findViewById(R.id.edtUrl)).setText("not an address");
        main.findViewById(R.id.btnVideo).performClick();
        assertEquals(main.getString(R.string.main_invalid_url), ShadowToast.getTextOfLatestToast());
        // No dialog opens for a bad address, only the toast.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void watchPlaysTheVideoAndClosesOnError() {
        MainActivity main = launch();
        // This address is never fetched, because the shadowed player only records its URI.
        String address = "http://127.0.0.1:9/videos/clip.mp4";
        openOptions(main, address)[0].performClick();
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(address, watch.getDataString());

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, watch).setup().get();
        // A wait dialog shows until the player reports that it is prepared.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(address, player.getVideoURIString());
        // Calling the prepared listener stands in for the player becoming ready, which hides the
        // wait dialog and starts playback.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(wait.isShowing());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // A playback error shows an alert, and dismissing it finishes the activity once the main
        // looper runs.
        player.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());

        // Without a video address, VideoActivity finishes at once with result code 2.
        VideoActivity empty = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(2, shadowOf(empty).getResultCode());
    }

    @Test
    public void turningThePhoneKeepsTheVideoPlaying() {
        MainActivity main = launch();
        String address = "https://cdn.example.net/a/concert.mp4";
        openOptions(main, address)[0].performClick();
        ActivityController<VideoActivity> controller =
                Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        VideoActivity video = controller.get();
        VideoView view = video.findViewById(R.id.videoView);
        shadowOf(view).getOnPreparedListener().onPrepared(null);

        // Turns to landscape. The same instance afterwards means the activity handled the change
        // without being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(video, controller.get());
        assertEquals(address, shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // In landscape the player wraps its width and fills the height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    }

    @Test
    public void firstDownloadAsksPermissionThenFolderThenDownloads() throws Exception {
        server = new TestServer(300_000);
        // A tree URI for the Movies subfolder of the temporary folder.
        Uri tree = Storage.tree(tmp.getRoot(), "Movies");
        MainActivity main = launch();
        String address = server.url("/videos/clip.mp4?ranges=1");

        openOptions(main, address)[1].performClick();
        // Without storage permission, the download option only asks for it, with request code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // Takes the pending started-for-result entry off the queue, so the later call returns the
        // folder picker.
        shadowOf(main).getNextStartedActivityForResult();
        // No download has started before the permission is granted.
        assertNull(shadowOf(app).getNextStartedService());

        grantStorage();
        openOptions(main, address)[1].performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens the folder picker, and idling the looper lets it start.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // A cancelled pick changes nothing.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        // A picked folder is saved as the preference and the download starts.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_download_dir), null));
        // The file lands as clip, with no extension, under the picked folder.
        runDownload(new File(tmp.getRoot(), "Movies/clip"));
    }

    @Test
    public void savedFolderDownloadsStraightAwayWhileItExists() throws Exception {
        server = new TestServer(50_000);
        Uri tree = Storage.tree(tmp.getRoot(), "Saved");
        savePref(tree.toString());
        grantStorage();
        MainActivity main = launch();

        openOptions(main, server.url("/v/talk.mp4?length=1"))[1].performClick();
        // While the saved folder exists, no picker opens and the download starts at once.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        runDownload(new File(tmp.getRoot(), "Saved/talk"));

        // Once the folder is gone, the user is asked for another.
        new File(tmp.getRoot(), "Saved/talk").delete();
        // The file is deleted first, because the folder can only be deleted once it is empty.
        new File(tmp.getRoot(), "Saved").delete();
        openOptions(main, server.url("/v/other.mp4"))[1].performClick();
        assertNull(shadowOf(app).getNextStartedService());
        // With the folder gone, no service starts and an alert asks for another folder.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aboutHandsOffToOtherApps() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version shown must read 1.0.
        assertEquals("1.0", ((android.widget.TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        ShadowActivity shadow = shadowOf(about);

        about.findViewById(R.id.layTerms).performClick();
        // Terms and privacy open through a chooser, unwrapped by chosen.
        assertEquals(about.getString(R.string.terms_conditions_url), chosen(shadow, Intent.ACTION_VIEW).getDataString());
        about.findViewById(R.id.layPrivacy).performClick();
        assertEquals(about.getString(R.string.privacy_policy_url), chosen(shadow, Intent.ACTION_VIEW).getDataString());
        about.findViewById(R.id.layRateUs).performClick();
        // Rating opens the store link directly, without a chooser.
        assertEquals("market://details?id=" + app.getPackageName(), shadow.getNextStartedActivity().getDataString());
        about.findViewById(R.id.layContactUs).performClick();
        Uri mail = chosen(shadow, Intent.ACTION_SENDTO).getData();
        assertEquals("mailto", mail.getScheme());
        assertEquals(about.getString(R.string.developer_email), mail.getSchemeSpecificPart());

        // Navigating up finishes the About screen.
        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());
    }

    /** The intent inside the next started chooser, checked for its action. */
    static Intent chosen(ShadowActivity shadow, String action) {
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT, and its action is checked before it
        // is returned.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }
}
