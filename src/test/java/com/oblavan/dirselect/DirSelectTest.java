/*
 * Tests folder picking two ways: DirectorySelect, which launches the system tree picker and
 * forwards an accepted answer, and FileDirSelectActivity, a folder browser driven through its
 * RecyclerView rows. Browser tests open the screen with an optional start folder as the intent
 * data. After each action, idle advances the main looper by 50 ms so that posted list updates land
 * before rows are read. A row reads as its icon glyph followed by its name, the same string the
 * assertions build from resources. A ContextImpl shadow adds a second external files directory so
 * that the storage list shows a removable volume.
 */
package com.oblavan.dirselect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.Pull;

import com.oblavan.android_util.FileStorageManager;
import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.FileWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Picking a folder. */
@RunWith(RobolectricTestRunner.class)
public class DirSelectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileDirSelectActivity screen;
    private RecyclerView rows;

    @Test
    public void systemPickerAnswerIsPersistedAndHandedOn() {
        ActivityCustom activity = Robolectric.buildActivity(ActivityCustom.class).setup().get();
        List<Uri> chosen = new ArrayList<>();
        DirectorySelect select = new DirectorySelect(activity, 7, chosen::add);
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");

        // A tree document URI becomes the picker's initial location.
        select.select(new FileWrapper(activity, tree));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(tree, picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        select.select(new FileWrapper(activity, Uri.fromFile(tmp.getRoot())));
        // For a plain file URI the picker gets no initial location.
        assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI));

        Intent other = new Intent("other");
        // A result for another request code and a cancelled picker answer must both be ignored.
        activity.startActivityForResult(other, 8);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent().setData(tree));
        assertTrue(chosen.isEmpty());

        // Only an OK answer to the picker reaches the callback, and its URI permission is
        // persisted as well.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(List.of(tree), chosen);
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(FileDirSelectActivity.class, intent).setup().get();
        rows = screen.findViewById(R.id.recFiles);
        idle();
    }

    private void idle() {
        // Moves the paused clock forward 50 ms, so delayed posts run too, not only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private String text(int position, int id) {
        // Only rows laid out on screen have a view holder; reading a row out of view fails.
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        idle();
        List<String> names = new ArrayList<>();
        // Each entry joins glyph and name, for example the folder glyph followed by "b".
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) names.add(text(i, R.id.txtIcon) + text(i, R.id.txtName));
        return names;
    }

    private void click(int position) {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void newFolder(String name) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.actionNewDir));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The device's part: a removable volume beside the primary one. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoVolumes extends ShadowContextImpl {
        /**
         * Set by the test before the activity opens; the second volume's files directory lies
         * under it.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Keeps the real primary directory first and adds a path under card that has the shape
            // of an app's external files folder.
            return new File[]{super.getExternalFilesDirs(type)[0], new File(card, "Android/data/app/files")};
        }
    }

    /**
     * The 1000dp height gives room on screen for the rows that text() and click() need to find.
     */
    @Test
    @Config(shadows = TwoVolumes.class, qualifiers = "h1000dp")
    public void browsesStoragesAndReturnsTheShownFolder() throws Exception {
        TwoVolumes.card = tmp.newFolder("card");
        open(new Intent());
        // With no start folder nothing is selected yet, so Select stays disabled.
        assertFalse(screen.findViewById(R.id.btnSelect).isEnabled());
        String folder = screen.getString(R.string.ds_glyph_folder);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.ds_glyph_internal_storage) + screen.getString(R.string.ds_internal_memory), names().get(0));
        assertEquals(screen.getString(R.string.ds_glyph_sd_card) + screen.getString(R.string.ds_sd_card), names().get(1));
        assertEquals(screen.getString(R.string.ds_storage), text(0, R.id.txtSize));

        click(0);
        // The files are created after the storage root is opened, so the list must be refreshed
        // before it shows them.
        File root = new File(FileStorageManager.getStoragePaths(screen)[0]);
        new File(root, "b").mkdir();
        new File(root, ".hidden").mkdir();
        new File(root, "a.png").createNewFile();
        new File(root, "c.txt").createNewFile();
        Pull.refresh(screen.findViewById(R.id.swipeRefresh));
        // Folders come first and files after, each sorted by name; the dot-prefixed folder is left
        // out, and each file gets a glyph for its type.
        assertEquals(List.of(folder + "Android", folder + "b", screen.getString(R.string.ds_glyph_image) + "a.png",
                screen.getString(R.string.ds_glyph_text) + "c.txt"), names());
        assertEquals(screen.getString(R.string.ds_directory), text(1, R.id.txtSize));

        newFolder("a");
        // The new folder "a" sorts between Android and b.
        assertEquals(List.of(folder + "Android", folder + "a", folder + "b"), names().subList(0, 3));
        newFolder("a");
        // Creating the same folder a second time fails with the error toast.
        assertEquals(screen.getString(R.string.ds_an_error_occurred), ShadowToast.getTextOfLatestToast());

        click(1);
        // The new folder is empty, so the placeholder text is shown.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.txtRecHolder).getVisibility());
        screen.onSupportNavigateUp();
        idle();
        // Navigating up returns to the storage root, where "a" is the second row.
        assertEquals(folder + "a", names().get(1));
        // The first back leaves the storage root for the storage list, and the second finishes the
        // screen.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        open(new Intent().setData(Uri.fromFile(new File(root, "b"))));
        // With a start folder in the intent, Select is enabled at once and returns that folder as
        // the result data.
        assertTrue(screen.findViewById(R.id.btnSelect).isEnabled());
        screen.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Uri.fromFile(new File(root, "b")), shadowOf(screen).getResultIntent().getData());
    }

    @Test
    public void backFromAFolderOutsideTheStoragesEndsAtTheStorageList() {
        open(new Intent().setData(Uri.fromFile(tmp.getRoot())));
        // One back per path name, plus one more: for a path like /tmp/x, with two names, three
        // backs go from /tmp/x to /tmp, then to /, then to the storage list.
        for (int i = 0; i <= tmp.getRoot().toPath().getNameCount(); i++) screen.onBackPressed();
        assertEquals(screen.getString(R.string.ds_glyph_internal_storage) + screen.getString(R.string.ds_internal_memory), names().get(0));
        // At the storage list a further back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
