/*
 * Drives the downloads screen against a real DownloadService, bound by hand, and a local
 * TestServer that is closed after each test. Robolectric records started service intents instead
 * of running them, so deliver forwards each one to the single service created in open. It idles
 * the looper before and after, so the screen's posted work sends its commands and their results
 * show. Row options come from the popup that a row's options button opens: items lists their ids
 * with disabled ones negated, and choose clicks one and then delivers what it started. Downloads
 * run on other threads, so assertions wait with DownloadServiceTest.until.
 */
package com.oblavan.downloadmanager;

import static org.junit.Assert.*;
import static com.oblavan.downloadmanager.DownloadServiceTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.Swipe;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The downloads screen bound to the service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer(300_000);
    private DownloadService service;
    private DownloadActivity screen;
    private RecyclerView list;

    @After
    public void stopServer() {
        server.close();
    }

    /** Android's part: the bound service gets every started intent. */
    private void deliver() {
        // Pending main-thread work runs first, so commands the screen posts are queued before the
        // loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        service = Robolectric.buildService(DownloadService.class).create().get();
        // Registers this service's binder, so the activity's bindService connects to this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Delivers anything the screen started while coming up.
        deliver();
        list = screen.findViewById(R.id.recDownloads);
    }

    private Menu actionBar() {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Opens a row's options and returns the popup's list of items. */
    private ListView options(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btnOptions).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // No idle is needed: the click must already have shown the popup.
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private List<Integer> items(int position) {
        ListView menu = options(position);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            // A disabled item is recorded negated, for example -R.id.menuStart, so a list of plain
            // ids also asserts that every item is enabled.
            ids.add(item.isEnabled() ? item.getItemId() : -item.getItemId());
        }
        return ids;
    }

    private void choose(int position, int itemId) {
        ListView menu = options(position);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, 0);
        // Any command the chosen item sent reaches the service here.
        deliver();
    }

    private FileWrapper dir() {
        return new FileWrapper(app, Uri.fromFile(tmp.getRoot()));
    }

    @Test
    public void finishedRowOffersItsActionsAndSwipesAway() throws Exception {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtRecHolder).getVisibility());
        // The add item is absent in this test; the later test that sets a default folder through
        // DownloadManager.init expects it.
        assertNull(actionBar().findItem(R.id.menuAdd));
        assertNotNull(actionBar().findItem(R.id.menuClear));
        String url = server.url("/f/song.mp3?length=1");
        DownloadManager.download(app, url, dir(), "song.mp3");
        deliver();
        // Rows are read on the main thread, so status changes appear only through the looper
        // idling inside until.
        until(() -> app.getString(R.string.dm_status_success).equals(text(0, R.id.txtStatus)));
        assertEquals("song.mp3", text(0, R.id.txtFilename));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txtRecHolder).getVisibility());
        // A finished row offers open, share, restart, remove and copy, in that order and all
        // enabled.
        assertEquals(List.of(R.id.menuOpenFile, R.id.menuShare, R.id.menuRestart, R.id.menuRemove, R.id.menuCopyUrl), items(0));

        choose(0, R.id.menuCopyUrl);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.dm_url_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        choose(0, R.id.menuOpenFile);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Open file starts a chooser that wraps an intent for the saved file.
        assertEquals(Uri.fromFile(new File(tmp.getRoot(), "song.mp3")), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        choose(0, R.id.menuShare);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The swipe succeeds on a finished row, and once delivered, the removal leaves the service
        // with no downloads.
        assertTrue(Swipe.row(list, 0));
        deliver();
        assertEquals(0, service.getDownloads().size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtRecHolder).getVisibility());
    }

    @Test
    public void runningRowPausesResumesAndCancelsFromItsMenu() throws Exception {
        // Set before the download starts; the menu steps below need the row still downloading.
        server.delay = 30;
        open();
        DownloadManager.download(app, server.url("/f/big?ranges=1"), dir(), "big");
        deliver();
        until(() -> service.getDownloads().get(0).getStatus() == Download.STATUS_DOWNLOADING);
        // Waits until the row shows a percentage and some speed text.
        until(() -> text(0, R.id.txtProgress).endsWith("%") && !text(0, R.id.txtSpeed).isEmpty());
        assertEquals(app.getString(R.string.dm_status_downloading), text(0, R.id.txtStatus));
        // A running row refuses the swipe.
        assertFalse(Swipe.row(list, 0));
        assertEquals(List.of(R.id.menuPause, R.id.menuCancel, R.id.menuCopyUrl), items(0));
        choose(0, R.id.menuPause);
        until(() -> app.getString(R.string.dm_status_pause).equals(text(0, R.id.txtStatus)));
        // Once paused, Resume takes the place of Pause while Cancel and Copy stay.
        assertEquals(List.of(R.id.menuResume, R.id.menuCancel, R.id.menuCopyUrl), items(0));
        choose(0, R.id.menuResume);
        until(() -> service.getDownloads().get(0).getStatus() == Download.STATUS_DOWNLOADING);
        choose(0, R.id.menuCancel);
        until(() -> app.getString(R.string.dm_status_cancel).equals(text(0, R.id.txtStatus)));
        // A cancelled row offers the same restart and remove actions as a finished one, but not
        // open or share.
        assertEquals(List.of(R.id.menuRestart, R.id.menuRemove, R.id.menuCopyUrl), items(0));
    }

    private void addUrl(String url) {
        shadowOf(screen).clickMenuItem(R.id.menuAdd);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        deliver();
    }

    @Test
    public void actionBarAddsUrlsIntoTheDefaultFolderAndClears() throws Exception {
        // The default folder is set before the screen opens; added URLs are expected to be saved
        // there.
        DownloadManager.init(new Config().setDefaultDownloadDir(Uri.fromFile(tmp.getRoot()).toString()));
        open();
        assertNotNull(actionBar().findItem(R.id.menuAdd));
        addUrl("not a url");
        // Text that is not a URL gives a toast and adds no row.
        assertEquals(app.getString(R.string.dm_invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getDownloads().size());

        addUrl(server.url("/f/added.bin?length=1"));
        assertEquals(1, service.getDownloads().size());
        // A URL added from the action bar is only prepared, so its menu offers Start.
        assertEquals(app.getString(R.string.dm_status_prepared), text(0, R.id.txtStatus));
        assertEquals(List.of(R.id.menuStart, R.id.menuRemove, R.id.menuCopyUrl), items(0));
        choose(0, R.id.menuStart);
        until(() -> service.getDownloads().get(0).getStatus() == Download.STATUS_SUCCESS);
        // The file lands directly in the configured default folder.
        assertEquals(tmp.getRoot(), service.getDownloads().get(0).getFile().getFile().getParentFile());

        shadowOf(screen).clickMenuItem(R.id.menuClear);
        deliver();
        // Clear removes the finished row.
        assertEquals(0, service.getDownloads().size());
    }
}
