/*
 * A directory browser used on platforms without the document-tree picker. It starts at a file Uri
 * from the launching intent, or else at a list of storage roots. parentFile holds the directory on
 * screen. goTo, back and the new-directory action change it or write into it, then call refresh(),
 * which rebuilds the files array that the adapter callbacks read for both count and binding. A
 * sentinel File stands for the storage list, where Select and directory creation are disabled.
 * Scroll positions are saved per path when descending and restored once on return. Pressing Select
 * returns a file Uri of parentFile as the activity result.
 */
package com.oblavan.dirselect;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.android_util.FileStorageManager;
import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.MimeTypeUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.ViewUtil;
import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.ToastCustom;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileDirSelectActivity extends ActivityCustom {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recFiles;
    private TextView txtRecHolder;
    private Button btnSelect;
    private MenuItem menuNewDir;

    private LinearLayoutManager recLayoutManager;

    private FileItemAdapter fileItemAdapter;
    /**
     * Entries on screen. refresh() replaces the array and the adapter callbacks index it directly,
     * so it must match the count whenever the adapter is notified.
     */
    private File[] files;

    /**
     * Storage roots in FileStorageManager order. Index 0 is labelled internal memory and every
     * later entry an SD card.
     */
    private File[] storages;
    private File parentFile;
    /**
     * Sentinel compared with parentFile through equals to mark the storage-list view. refresh()
     * never lists it from disk.
     */
    private File storagesFile;

    /**
     * Maps a directory's absolute path to its last fully visible row, saved when leaving it for a
     * subdirectory. The entry is removed once it has been used.
     */
    private HashMap<String, Integer> scrollMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_dir_select_layout);

        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnSelect = findViewById(R.id.btnSelect);

        fileItemAdapter = new FileItemAdapter(this);

        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        files = new File[] {};

        scrollMap = new HashMap<>();

        storagesFile = new File("*storages*");

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<File> storageList = new ArrayList<>();
        for(String p : FileStorageManager.getStoragePaths(this)) {
            storageList.add(new File(p));
        }
        storages = storageList.toArray(new File[] {});

        fileItemAdapter.setAdapterInterface(new FileItemAdapter.AdapterInterface() {
            @Override
            public int getItemCount() {
                return files != null ? files.length : 0;
            }

            @Override
            public void onBindViewHolder(FileItemAdapter.ViewHolder holder, final int position) {

                final File file = files[position];

                // In the storage list the size column shows a fixed label and the date column
                // shows the root's free space.
                if(parentFile.equals(storagesFile)) { //in storage selection

                    holder.txtSize.setText(R.string.ds_storage);
                    holder.txtDate.setText(Util.bytesToString(file.getFreeSpace(), false));

                    if(position == 0) {
                        holder.txtIcon.setText(R.string.ds_glyph_internal_storage);
                        holder.txtName.setText(R.string.ds_internal_memory);
                    }

                    if(position > 0) {
                        holder.txtIcon.setText(R.string.ds_glyph_sd_card);
                        // Example: with three roots, positions 1 and 2 read "SD card 0" and "SD
                        // card 1". With two roots, the single card gets no number.
                        if(storages.length <= 2) {
                            holder.txtName.setText(R.string.ds_sd_card);
                        }else {
                            holder.txtName.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.ds_sd_card), position - 1));
                        }
                    }

                }else {
                    holder.txtName.setText(file.getName());
                    String dateString = DateFormat.getDateTimeInstance().format(file.lastModified());
                    holder.txtDate.setText(dateString);

                    if(file.isFile()) {
                        holder.txtSize.setText(Util.bytesToString(file.length(), false));
                        String ext = FileUtil.getFileExtension(file.getName());
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                        // An unknown or missing extension makes the lookup return null. The type
                        // checks below then get an empty string instead.
                        if(mime == null) {
                            mime = "";
                        }

                        if(MimeTypeUtil.isImage(mime)) {
                            holder.txtIcon.setText(R.string.ds_glyph_image);
                        }else if(MimeTypeUtil.isVideo(mime)) {
                            holder.txtIcon.setText(R.string.ds_glyph_video);
                        }else if(MimeTypeUtil.isAudio(mime)) {
                            holder.txtIcon.setText(R.string.ds_glyph_audio);
                        }else if(MimeTypeUtil.isText(mime)) {
                            holder.txtIcon.setText(R.string.ds_glyph_text);
                        }else if(MimeTypeUtil.isApplication(mime)) {
                            holder.txtIcon.setText(R.string.ds_glyph_application);
                        }else {
                            holder.txtIcon.setText(R.string.ds_glyph_file);
                        }

                    }else {
                        holder.txtSize.setText(getString(R.string.ds_directory));
                        holder.txtIcon.setText(R.string.ds_glyph_folder);
                    }
                }

                // Only directories react to taps. goTo additionally ignores unreadable ones.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(file.isDirectory()) {
                            goTo(file);
                        }
                    }
                });
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Returns the directory on screen. The button is disabled in the storage list, so
                // the sentinel is not returned this way.
                result.setData(Uri.fromFile(parentFile));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // setOn installs a LinearLayoutManager, and the cast on the next line depends on this
        // order.
        fileItemAdapter.setOn(recFiles, true);

        recLayoutManager = (LinearLayoutManager) recFiles.getLayoutManager();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();
        if(intent.getData() != null) {
            Uri initialUri = intent.getData();
            // Only file-scheme data with a path is accepted. Anything else falls back to the
            // storage list.
            if(initialUri.getScheme() != null && initialUri.getPath() != null && initialUri.getScheme().equals("file")) {
                parentFile = new File(initialUri.getPath());
            }
        }

        if(parentFile == null) {
            parentFile = storagesFile;
        }

        // First load. The options menu may not exist yet, so refresh() skips it and
        // onCreateOptionsMenu sets the menu item's state itself.
        refresh();
    }

    private void goTo(File dir) {

        // An unreadable directory is ignored silently, leaving the view and scrollMap unchanged.
        if(dir.canRead()) {
            scrollMap.put(parentFile.getAbsolutePath(), getCurrentScroll());
            parentFile = dir;
            refresh();
        }
    }

    private void refresh() {

        swipeRefresh.setRefreshing(true);

        if(parentFile.equals(storagesFile)) {
            btnSelect.setEnabled(false);
            if(menuNewDir != null) {
                menuNewDir.setEnabled(false);
            }
            files = storages;
        }else {
            btnSelect.setEnabled(true);
            if(menuNewDir != null) {
                menuNewDir.setEnabled(true);
            }
            // listFiles gives null when the path is not a directory or cannot be read. That case
            // is shown as an empty list.
            files = parentFile.listFiles();

            if(files == null) {
                files = new File[] {};
            }

            // Hidden entries are dropped before sorting with FileUtil's comparator.
            if(files.length > 0) {
                files = filter(files);
                Arrays.sort(files, FileUtil.fileComparator());
            }
        }

        fileItemAdapter.notifyDataSetChanged();

        if(files.length > 0) {
            txtRecHolder.setVisibility(View.GONE);
        }else {
            txtRecHolder.setVisibility(View.VISIBLE);
        }

        // Positions are saved only in goTo, so a restore happens on coming back up. Example: at /a
        // with row 15 last fully visible, opening /a/b stores {"/a": 15}. Going back to /a scrolls
        // to 15 and removes that entry.
        Integer scroll = scrollMap.get(parentFile.getAbsolutePath());

        if(scroll != null) {
            scrollMap.remove(parentFile.getAbsolutePath());
            recLayoutManager.scrollToPosition(scroll);
        }

        swipeRefresh.setRefreshing(false);
    }

    private void back() {

        // Leaving the storage list finishes without setting a result, so the caller receives a
        // cancelled result and its listener does nothing.
        if(parentFile.equals(storagesFile)) {
            finish();
        }else {

            // A storage root goes back to the storage list rather than to its real parent, so
            // browsing stays within the listed roots. So does the filesystem root, which has none.
            if(isStorageFile(parentFile) || parentFile.getParentFile() == null) {
                parentFile = storagesFile;
            }else {
                parentFile = parentFile.getParentFile();
            }

            refresh();
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Matches with File.equals, which compares abstract path names.
     */
    private boolean isStorageFile(File file) {
        for(File item : storages) {
            if(file.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last fully visible row is saved. scrollToPosition later brings that row back into view.
     */
    private int getCurrentScroll() {
        return recLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Keeps the input order of the non-hidden entries.
     */
    private File[] filter(File[] files) {
        //Filter hidden files
        List<File> filteredList = new ArrayList<>();

        for (File item : files) {
            if (!item.isHidden()) {
                filteredList.add(item);
            }
        }

        return filteredList.toArray(new File[] {});
    }

    @Override
    public boolean onSupportNavigateUp() {
        back();
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_dir_select_menu, menu);

        menuNewDir = menu.findItem(R.id.actionNewDir);

        // The menu can be created after the first refresh(), so it copies the enabled state that
        // refresh() would have set.
        if(parentFile.equals(storagesFile)) {
            menuNewDir.setEnabled(false);
        }else {
            menuNewDir.setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.actionNewDir) {

            final EditText editText = new EditText(this);
            editText.setSingleLine(true);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.ds_new_directory)
                    .setMessage(R.string.ds_enter_dir_name)
                    .setView(editText)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The typed name becomes a child of the current directory. An existing
                            // name or a failed mkdir shows a generic error toast. For example, an
                            // empty name resolves to parentFile itself, which already exists.
                            File newDir = new File(parentFile, editText.getText().toString());

                            if(!newDir.exists() && newDir.mkdir()) {
                                refresh();
                            }else {
                                ToastCustom.showText(getApplicationContext(), getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();

            // Sets 20 dp side margins on the field. This runs after show(), once the dialog holds
            // the field.
            ViewUtil.setMargins(editText, ViewUtil.dpToPix(this, 20), 0, ViewUtil.dpToPix(this, 20), 0);
        }

        // The new-directory case also falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
