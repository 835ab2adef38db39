/*
 * Runs one shared sequence of create, write, naming, listing, rename, delete and parcel checks on
 * a FileWrapper over a plain folder and over a document tree from the local provider, then checks
 * what differs between the two kinds. The Storage.Resolver shadow named in the class config routes
 * tree queries to that provider. The last test swaps the registered provider for one that sorts
 * its children in SQL.
 */
package com.oblavan.android_util.classes;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.provider.DocumentsContract;

import com.android.externalstorage.LocalDocumentsProvider;
import com.oblavan.Storage;
import com.oblavan.android_util.DocumentFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Files behind file: Uris and behind document-tree Uris of the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Storage.Resolver.class)
public class FileWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A sorted set makes listing order irrelevant to the comparisons.
     */
    private Set<String> names(FileWrapper[] files) {
        Set<String> names = new TreeSet<>();
        for (FileWrapper file : files) names.add(file.getName());
        return names;
    }

    /** The same work on either kind of folder; dirFile is the folder on disk. */
    private void exercise(FileWrapper dir, File dirFile) throws Exception {
        assertTrue(dir.exist());
        assertTrue(dir.isDirectory());
        FileWrapper text = dir.createFile("a.txt");
        assertTrue(text.isFile());
        assertEquals("a.txt", text.getName());
        // Moving the channel to 7 before the last write leaves a gap at offsets 5 and 6, so the
        // file reaches 8 bytes only if the stream can seek.
        try (FileOutputStream out = text.getOutputStream()) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.getChannel().position(7);
            out.write("!".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(8, text.length());
        assertEquals('!', Files.readAllBytes(new File(dirFile, "a.txt").toPath())[7]);

        // getNotExistChildName only computes a name, while getNotExistChild also creates the file,
        // which is why the next call moves on to a_2.
        assertEquals("a_1.txt", dir.getNotExistChildName("a.txt"));
        assertEquals("a_1.txt", dir.getNotExistChild("a.txt").getName());
        assertEquals("a_2.txt", dir.getNotExistChild("a.txt").getName());
        // The name notes is free, so it is created as is, and notes_1 becomes the next free name.
        assertEquals("notes", dir.getNotExistChild("notes").getName());
        assertEquals("notes_1", dir.getNotExistChildName("notes"));
        // The listing holds a.txt plus the three files made by getNotExistChild.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "a_1.txt", "a_2.txt", "notes")), names(dir.listFiles(dir.getUri())));

        // Rename gives back a new wrapper, and the old name no longer exists on disk.
        FileWrapper renamed = text.rename("b.txt");
        assertEquals("b.txt", renamed.getName());
        assertFalse(new File(dirFile, "a.txt").exists());
        assertTrue(renamed.delete());
        assertFalse(renamed.exist());

        Parcel parcel = Parcel.obtain();
        dir.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Only the Uri is compared after the round trip; the context is supplied again through
        // provideContext before the copy touches storage.
        FileWrapper copy = FileWrapper.CREATOR.createFromParcel(parcel);
        assertEquals(dir.getUri(), copy.getUri());
        copy.provideContext(() -> app);
        assertTrue(copy.isDirectory());
    }

    @Test
    public void fileUris() throws Exception {
        File folder = tmp.newFolder("plain");
        FileWrapper dir = new FileWrapper(app, Uri.fromFile(folder));
        exercise(dir, folder);
        assertEquals(Uri.fromFile(tmp.getRoot()), dir.getParent().getUri());
        // The name notes is already in use from the shared sequence, so on a plain folder
        // createFile returns null.
        assertNull(dir.createFile("notes"));
        // Without a context provider, opening a stream throws NoContextException.
        assertThrows(FileWrapper.NoContextException.class, () -> new FileWrapper((FileWrapper.ContextProvider) null, Uri.fromFile(folder)).getOutputStream());
    }

    @Test
    public void documentTreeUris() throws Exception {
        Uri tree = Storage.tree(tmp.getRoot(), "docs");
        FileWrapper dir = new FileWrapper(app, tree);
        exercise(dir, new File(tmp.getRoot(), "docs"));
        // A tree Uri has no parent above its root folder, unlike a file: Uri.
        assertNull(dir.getParent());

        assertEquals("notes_1", DocumentFileUtil.getNotExistChildName(app, tree, "notes"));
        // The shared sequence leaves a_1.txt, a_2.txt and notes, hence three children.
        assertEquals(3, DocumentFileUtil.listFiles(app, tree).length);
        Uri top = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        // A child's document id is the tree's id plus a slash and the child's name.
        Uri notes = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree) + "/notes");
        Uri moved = DocumentFileUtil.rename(app, notes, "renamed");
        assertTrue(new File(tmp.getRoot(), "docs/renamed").exists());
        // Remove also takes the parent document; afterwards two children remain.
        assertTrue(DocumentFileUtil.remove(app, moved, top));
        assertEquals(2, DocumentFileUtil.listFiles(app, tree).length);
        // Renaming a document that no longer exists gives null.
        assertNull(DocumentFileUtil.rename(app, moved, "again"));
    }

    /** A provider that lists children through SQL with the caller's sort order, as database-backed ones do. */
    public static class SqlSorted extends LocalDocumentsProvider {
        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
                throws FileNotFoundException {
            // An in-memory database, made fresh for each query, holding one row per child file.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE documents (document_id TEXT, _display_name TEXT)");
            for (File child : file(parentDocumentId).listFiles()) {
                ContentValues row = new ContentValues();
                row.put("document_id", parentDocumentId + "/" + child.getName());
                row.put("_display_name", child.getName());
                db.insert("documents", null, row);
            }
            // The caller's sortOrder goes straight into SQL, so any order the listing code passes
            // must name this table's columns, or the query fails.
            return db.query("documents", projection, null, null, null, null, sortOrder);
        }
    }

    @Test
    public void treeChildrenAreListedByAProviderThatSortsInSql() throws Exception {
        Uri tree = Storage.tree(tmp.getRoot(), "docs");
        for (String name : List.of("a.txt", "b.txt")) new File(tmp.getRoot(), "docs/" + name).createNewFile();
        ProviderInfo info = app.getPackageManager().resolveContentProvider(LocalDocumentsProvider.AUTHORITY, 0);
        // Replaces the provider registered for the authority and reuses its ProviderInfo, so the
        // tree Uri now reaches SqlSorted.
        ShadowContentResolver.registerProviderInternal(LocalDocumentsProvider.AUTHORITY,
                Robolectric.buildContentProvider(SqlSorted.class).create(info).get());
        FileWrapper dir = new FileWrapper(app, tree);
        assertEquals(new TreeSet<>(List.of("a.txt", "b.txt")), names(dir.listFiles(dir.getUri())));
    }
}
