/*
 * Sends commands through DownloadManager's static helpers exactly as the app does, and checks the
 * service's download list, files on disk, saved preferences and notifications. Robolectric only
 * records started service intents, so deliver plays Android's part. It hands each intent to the
 * current service with a rising start id, and builds a new service when there is none or the last
 * one stopped itself. until polls a condition for up to 20 s while idling the main looper, and
 * await uses it to wait for a download's status. Downloads come from a local TestServer whose
 * delay field tests set, and which is closed after every test.
 */
package com.oblavan.downloadmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.oblavan.TestServer;
import com.oblavan.android_util.classes.FileWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Commands sent through DownloadManager as the app sends them, and notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer(400_000);
    private DownloadService service;
    private int startId;

    @After
    public void stopServer() {
        server.close();
    }

    /** Android's part: each started intent goes to the service, a new one once it stopped itself. */
    DownloadService deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service that stopped itself takes no more intents, so the next intent goes to a
            // new instance built with that intent.
            if (service == null || shadowOf(service).isStoppedBySelf())
                service = Robolectric.buildService(DownloadService.class, intent).create().get();
            // startId keeps rising across instances and is never reset.
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so that a test can chain straight into getDownloads.
        return service;
    }

    /** Polls the condition while the main looper turns, for up to 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 20 ms make the 20 s limit; the condition is checked before each sleep, so
        // one that already holds returns at once.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If time runs out, this final check fails the test.
        assertTrue(condition.getAsBoolean());
    }

    Download await(int id, int status) throws InterruptedException {
        until(() -> service.getDownloads().getById(id).getStatus() == status);
        return service.getDownloads().getById(id);
    }

    private FileWrapper dir() {
        return new FileWrapper(app, Uri.fromFile(tmp.getRoot()));
    }

    private int newest() {
        // Index 0 is the newest: in clearDropsOnlyRowsThatAreNotRunning, done, slow, later and
        // failed are added in that order, so get(0) is failed and get(2) is slow.
        return service.getDownloads().get(0).getId();
    }

    @Test
    public void downloadCommandFetchesTheFileThenTheServiceSavesAndStops() throws Exception {
        DownloadManager.download(app, server.url("/f/film.mp4?ranges=1"), dir(), "film");
        deliver();
        Download download = await(newest(), Download.STATUS_SUCCESS);
        // The saved file must hold exactly the bytes the server sent.
        assertArrayEquals(server.data, Files.readAllBytes(download.getFile().getFile().toPath()));
        // After success the service stops itself, and the JSON list in preferences holds the
        // download's URL.
        until(() -> shadowOf(service).isStoppedBySelf());
        String saved = PreferenceManager.getDefaultSharedPreferences(app).getString(DownloadService.DATA_KEY, null);
        assertEquals(download.getDownloadUrl(), new Gson().fromJson(saved, Downloads.class).get(0).getDownloadUrl());
    }

    @Test
    public void addPreparesStartRunsAndTheSameUrlIsRefused() throws Exception {
        String url = server.url("/f/a.bin?length=1");
        DownloadManager.add(app, url, dir(), "a.bin");
        int id = deliver().getDownloads().get(0).getId();
        assertEquals(Download.STATUS_PREPARED, service.getDownloads().getById(id).getStatus());
        // A download that is only prepared writes no file.
        assertEquals(0, tmp.getRoot().list().length);

        // The same URL under another name is refused with a toast, and only one row remains.
        DownloadManager.download(app, url, dir(), "other");
        deliver();
        assertEquals(1, service.getDownloads().size());
        assertEquals(app.getString(R.string.dm_url_already_exists), ShadowToast.getTextOfLatestToast());

        DownloadManager.start(app, id);
        deliver();
        await(id, Download.STATUS_SUCCESS);
        assertTrue(new File(tmp.getRoot(), "a.bin").exists());
    }

    @Test
    public void pauseResumeCancelRestartAndRemoveById() throws Exception {
        server.delay = 20;
        DownloadManager.download(app, server.url("/f/b.bin?ranges=1"), dir(), "b.bin");
        int id = deliver().getDownloads().get(0).getId();
        await(id, Download.STATUS_DOWNLOADING);
        DownloadManager.pause(app, id);
        deliver();
        await(id, Download.STATUS_PAUSE);
        DownloadManager.resume(app, id);
        deliver();
        await(id, Download.STATUS_DOWNLOADING);
        DownloadManager.cancel(app, id);
        deliver();
        await(id, Download.STATUS_CANCEL);
        // After a cancel no file is left under that name.
        assertFalse(new File(tmp.getRoot(), "b.bin").exists());

        // With the delay back at 0, a restart of the same id runs to success.
        server.delay = 0;
        DownloadManager.restart(app, id);
        deliver();
        await(id, Download.STATUS_SUCCESS);
        assertTrue(new File(tmp.getRoot(), "b.bin").exists());

        DownloadManager.remove(app, id);
        deliver();
        assertNull(service.getDownloads().getById(id));
    }

    @Test
    public void cancelWhileConnectingEndsTheDownloadWithoutAFile() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DownloadManager.download(app, server.url("/f/late.bin?ranges=1&wait=1500"), dir(), "late.bin");
        int id = deliver().getDownloads().get(0).getId();
        // At this stage the notification shows Cancel as its only button, and pressing it ends the
        // download without a file.
        press(shown(manager, id, List.of("Cancel")), "Cancel");
        await(id, Download.STATUS_CANCEL);
        assertFalse(new File(tmp.getRoot(), "late.bin").exists());
    }

    @Test
    public void clearDropsOnlyRowsThatAreNotRunning() throws Exception {
        DownloadManager.download(app, server.url("/f/done?length=1"), dir(), "done");
        int done = deliver().getDownloads().get(0).getId();
        await(done, Download.STATUS_SUCCESS);
        // Waits for the first service to stop, so that deliver builds a new one for the next
        // commands.
        until(() -> shadowOf(service).isStoppedBySelf());
        server.delay = 50;
        DownloadManager.download(app, server.url("/f/slow?ranges=1"), dir(), "slow");
        DownloadManager.add(app, server.url("/f/later"), dir(), "later");
        DownloadManager.download(app, server.url("/missing"), dir(), "failed");
        deliver();
        int running = service.getDownloads().get(2).getId();
        await(running, Download.STATUS_DOWNLOADING);
        // The request for /missing ends in an error, which is the newest row.
        await(newest(), Download.STATUS_ERROR);

        DownloadManager.clear(app);
        deliver();
        // The success, prepared and error rows are dropped, and only the running one remains.
        assertEquals(1, service.getDownloads().size());
        assertEquals(running, newest());
        DownloadManager.cancel(app, running);
        deliver();
        // The running row is then cancelled and must reach CANCEL.
        await(running, Download.STATUS_CANCEL);
    }

    @Test
    public void aNewServiceRestoresTheListWithRunningRowsAsErrors() throws Exception {
        server.delay = 50;
        DownloadManager.add(app, server.url("/f/kept"), dir(), "kept");
        DownloadManager.download(app, server.url("/f/running?ranges=1"), dir(), "running");
        deliver();
        int running = newest();
        await(running, Download.STATUS_DOWNLOADING);
        // A list saved while a download ran, as a killed process leaves it.
        String saved = new Gson().toJson(service.getDownloads());
        DownloadManager.cancel(app, running);
        deliver();
        await(running, Download.STATUS_CANCEL);
        // The service saves its own list on the download's thread after the status reads CANCEL;
        // the test's list goes in only once that save has landed.
        until(() -> {
            String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(DownloadService.DATA_KEY, null);
            return stored != null && new Gson().fromJson(stored, Downloads.class).size() == 2;
        });
        // commit writes synchronously, so the service built below reads the test's list and not
        // the service's own.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DownloadService.DATA_KEY, saved).commit();

        // Built without an intent, the new instance restores its list from preferences on create.
        DownloadService restored = Robolectric.buildService(DownloadService.class).create().get();
        assertEquals(2, restored.getDownloads().size());
        // The row saved as downloading comes back as an error, and the prepared row at index 1
        // stays prepared.
        assertEquals(Download.STATUS_ERROR, restored.getDownloads().getById(running).getStatus());
        assertEquals(Download.STATUS_PREPARED, restored.getDownloads().get(1).getStatus());
    }

    private List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        // A null notification or null actions give an empty list, so List.of() can match a
        // notification with no buttons.
        if (notification != null && notification.actions != null)
            for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    /** Waits until the download's notification shows these buttons, as the user would see it. */
    private Notification shown(NotificationManager manager, int id, List<String> expected) throws InterruptedException {
        // Both that the notification exists and its exact ordered button titles must match.
        until(() -> shadowOf(manager).getNotification(id) != null && buttons(shadowOf(manager).getNotification(id)).equals(expected));
        return shadowOf(manager).getNotification(id);
    }

    private void press(Notification notification, String title) throws Exception {
        for (Notification.Action action : notification.actions)
            if (action.title.toString().equals(title)) action.actionIntent.send();
        deliver();
    }

    private Intent command(String command, int id) {
        return new Intent(app, DownloadService.class).putExtra(DownloadService.COMMAND, command).putExtra(DownloadService.PARAM_DOWNLOAD_ID, id);
    }

    @Test
    public void eachNotificationButtonKeepsItsOwnDownload() {
        DownloadNotification five = new DownloadNotification(app, ConfigStatic.notificationChannelId, 5);
        DownloadNotification six = new DownloadNotification(app, ConfigStatic.notificationChannelId, 6);
        // Five's Resume is set after six's Cancel, yet six's button must still carry id 6.
        six.setCancelButton(command(DownloadService.COMMAND_CANCEL, 6));
        five.setResumeButton(command(DownloadService.COMMAND_RESUME, 5));
        // Only six is posted, so actions[0] below is its Cancel button.
        six.notify("six", "", "", android.R.drawable.stat_sys_download);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent cancel = shadowOf(shadowOf(manager).getNotification(6).actions[0].actionIntent).getSavedIntent();
        assertEquals(DownloadService.COMMAND_CANCEL, cancel.getStringExtra(DownloadService.COMMAND));
        assertEquals(6, cancel.getIntExtra(DownloadService.PARAM_DOWNLOAD_ID, 0));
    }

    @Test
    public void notificationsCarryTheCommandsAndOpenTheResult() throws Exception {
        server.delay = 20;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DownloadManager.download(app, server.url("/f/n?ranges=1&type=video/mp4"), dir(), "n");
        int id = deliver().getDownloads().get(0).getId();
        assertNotNull(manager.getNotificationChannel("Downloader"));
        // The foreground notification's tap opens DownloadActivity.
        Intent foreground = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(DownloadActivity.class.getName(), foreground.getComponent().getClassName());

        // While downloading, the buttons are Cancel then Pause, so actions[1] is Pause.
        Notification progress = shown(manager, id, List.of("Cancel", "Pause"));
        Intent pause = shadowOf(progress.actions[1].actionIntent).getSavedIntent();
        assertEquals(DownloadService.COMMAND_PAUSE, pause.getStringExtra(DownloadService.COMMAND));
        assertEquals(id, pause.getIntExtra(DownloadService.PARAM_DOWNLOAD_ID, 0));

        press(progress, "Pause");
        await(id, Download.STATUS_PAUSE);
        Notification paused = shown(manager, id, List.of("Cancel", "Resume"));
        server.delay = 0;
        press(paused, "Resume");
        Download done = await(id, Download.STATUS_SUCCESS);
        until(() -> shadowOf(service).isStoppedBySelf());
        // The finished notification shows no buttons.
        Notification finished = shown(manager, id, List.of());
        Intent open = shadowOf(finished.contentIntent).getSavedIntent();
        // Tapping it opens a chooser that wraps an intent for the saved file, typed video/mp4.
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(done.getFile().getUri(), view.getData());
        assertEquals("video/mp4", view.getType());
        // A media scanner broadcast must name the saved file's URI.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && done.getFile().getUri().equals(i.getData())));
    }
}
