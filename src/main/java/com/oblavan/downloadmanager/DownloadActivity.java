/*
 * Shows the download service's list of downloads in a RecyclerView and turns user actions into
 * commands for that service. In onStart the activity binds to DownloadService and also starts it
 * in the foreground. Once connected, it takes the service's Downloads list and registers a
 * callback; each event is posted to the main thread as an adapter notification. Swipes, row popup
 * menus and the toolbar add and clear items all build an intent carrying a COMMAND extra, plus the
 * download id for per-item commands. They then bind and start the service with that intent. The
 * empty-list placeholder text is shown or hidden as the list size changes.
 */
package com.oblavan.downloadmanager;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.ViewUtil;
import com.oblavan.android_util.classes.FileWrapper;
import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.ToastCustom;
import com.oblavan.android_util.view.ViewPopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadActivity extends ActivityCustom {
    /**
     * One connection object is handed to every bindService call in this class, so all binds and
     * the single unbind in onStop refer to it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only holds when the service returns its ServiceBinder, which requires the
            // service to run in this process.
            DownloadService.ServiceBinder binder = (DownloadService.ServiceBinder) service;
            downloadService = binder.getService();

            // The adapter reads its row count and rows from this list, so it has to be assigned
            // before notifyDataSetChanged redraws the rows.
            downloads = downloadService.getDownloads();
            downloadAdapter.notifyDataSetChanged();

            // Each callback posts its RecyclerView update through handler, which runs on the main
            // looper, because adapter notifications must happen on the UI thread.
            downloadService.setCallback(new DownloadService.Callback() {
                @Override
                public void onAdd(int position) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemInserted(position);
                            txtRecHolder.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onRemove(int position) {
                    // The placeholder is updated right away from the list size at the moment of
                    // the call, while the removal notification itself is posted.
                    if(downloads.size() > 0) {
                        txtRecHolder.setVisibility(View.INVISIBLE);
                    } else {
                        txtRecHolder.setVisibility(View.VISIBLE);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemRemoved(position);
                        }
                    });
                }

                @Override
                public void onClear(Integer[] positions) {
                    // All removed positions are notified inside one posted runnable, in the order
                    // the service supplied them, before the placeholder is checked.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for(int position : positions) {
                                downloadAdapter.notifyItemRemoved(position);
                            }
                            if(downloads.size() == 0) {
                                txtRecHolder.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void onConnect(Download download, HttpURLConnection connection) {
                    // The row index is looked up when the event fires and captured in a final
                    // local, so the posted runnable uses the position found at that time.
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onStart(Download download, DownloadInfo downloadInfo) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onProgress(Download download, int progress, long downloaded, long total, long speed) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onPause(Download download) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onResume(Download download) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onSuccess(Download download, Uri file) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onCancel(Download download) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }

                @Override
                public void onError(Download download, Exception e) {
                    final int position = downloads.indexOf(download);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadAdapter.notifyItemChanged(position);
                        }
                    });
                }
            });
            // Sets the initial placeholder state from the list the service already held when the
            // connection was made.
            if(downloads.size() > 0) {
                txtRecHolder.setVisibility(View.INVISIBLE);
            } else {
                txtRecHolder.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaches the callback so later service events no longer reach this activity's views.
            downloadService.setCallback(null);
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Binding with flags 0 does not create the service by itself. startForegroundService is
        // what makes it run, and the binding connects once it is up.
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        getApplicationContext().bindService(intent, serviceConnection, 0);
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // downloadService stays null until the first connection, so an early stop skips clearing
        // the callback.
        if(downloadService != null) {
            downloadService.setCallback(null);
        }
        // unbindService throws when the connection is not currently bound. That exception is
        // swallowed, so stopping before any bind is harmless.
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception ignored) {

        }
    }


    /**
     * Handler on the main looper; every service callback uses it to reach the UI thread.
     */
    private Handler handler;
    private DownloadAdapter downloadAdapter;

    private RecyclerView recDownloads;
    private TextView txtRecHolder;


    private DownloadService downloadService;

    /**
     * Null until the service connects; getItemCount below treats that as an empty list.
     */
    private Downloads downloads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        handler = new Handler(Looper.getMainLooper());

        recDownloads = findViewById(R.id.recDownloads);

        txtRecHolder = findViewById(R.id.txtRecHolder);


        downloadAdapter = new DownloadAdapter(this);

        // Swipe handling lets the user remove rows by sliding them left or right. Sliding does not
        // remove the row locally; it only sends a command to the service.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // getAdapterPosition returns -1 when the holder is not bound to a row, so such
                // holders get no movement flags.
                final int pos = viewHolder.getAdapterPosition();
                if(pos >= 0) {
                    final Download download = downloads.get(pos);
                    // Only finished or idle downloads (success, error, cancel, prepared) can be
                    // swiped. Connecting, downloading and paused rows return 0, which disables
                    // swiping for them.
                    if(download.getStatus() == Download.STATUS_SUCCESS || download.getStatus() == Download.STATUS_ERROR
                            || download.getStatus() == Download.STATUS_CANCEL || download.getStatus() == Download.STATUS_PREPARED) {
                        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                    }
                }
                return 0;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                final int pos = viewHolder.getAdapterPosition();
                if(pos >= 0) {
                    // The swiped row stays until the service reports onRemove, which then notifies
                    // the adapter.
                    final Download download = downloads.get(pos);
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_REMOVE);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());
                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                }
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Returning false rejects drag moves, so rows cannot be reordered.
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(recDownloads);


        downloadAdapter.setAdapterInterface(new DownloadAdapter.AdapterInterface() {
            @Override
            public int getItemCount() {
                // Reports zero rows until the service connection has supplied the list.
                return downloads != null ? downloads.size() : 0;
            }

            @Override
            public void onBindViewHolder(DownloadAdapter.ViewHolder viewHolder, int pos) {
                final Download download = downloads.get(pos);

                viewHolder.txtFilename.setText(download.getResolvedFilename());

                // The progress bar is determinate for downloading and paused rows and
                // indeterminate while connecting. For every other status it is hidden and reset to
                // 0.
                if(download.getStatus() == Download.STATUS_DOWNLOADING || download.getStatus() == Download.STATUS_PAUSE) {
                    viewHolder.pbProgress.setVisibility(View.VISIBLE);
                    viewHolder.pbProgress.setIndeterminate(false);
                    viewHolder.pbProgress.setProgress(download.getProgress());
                } else if(download.getStatus() == Download.STATUS_CONNECTING) {
                    viewHolder.pbProgress.setVisibility(View.VISIBLE);
                    viewHolder.pbProgress.setIndeterminate(true);
                    viewHolder.pbProgress.setProgress(0);
                } else {
                    viewHolder.pbProgress.setVisibility(View.INVISIBLE);
                    viewHolder.pbProgress.setIndeterminate(true);
                    viewHolder.pbProgress.setProgress(0);
                }

                if(download.getStatus() == Download.STATUS_DOWNLOADING) {
                    viewHolder.txtStatus.setText(R.string.dm_status_downloading);
                    // Shows the integer progress followed by a percent sign; for example, a
                    // progress of 42 is displayed as "42%".
                    viewHolder.txtProgress.setText(String.format(Locale.getDefault(), "%d%%", download.getProgress()));
                    // The speed in bytes is formatted by Util.bytesToString, and "/s" is appended
                    // to the result.
                    viewHolder.txtSpeed.setText(String.format("%s/s", Util.bytesToString(download.getSpeed(), false)));
                    viewHolder.txtDownload.setText(String.format("%s/%s", Util.bytesToString(download.getDownloaded(), false), Util.bytesToString(download.getTotal(), false)));

                    // A fresh popup menu is attached to the row's options button on every bind.
                    // Each status inflates its own menu resource, and all of them share the
                    // listener built by downloadMenuItemClickListener for this download.
                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    dotPopupMenu.inflate(R.menu.menu_download_downloading);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                    // Pause is offered only when the download reports it can be resumed.
                    if(download.isResumable()) {
                        dotPopupMenu.getMenu().findItem(R.id.menuPause).setEnabled(true);
                    } else {
                        dotPopupMenu.getMenu().findItem(R.id.menuPause).setEnabled(false);
                    }
                } else if(download.getStatus() == Download.STATUS_CONNECTING) {
                    viewHolder.txtStatus.setText(R.string.dm_status_connecting);
                    // While connecting there are no byte counts yet, so only an ellipsis is shown
                    // for progress.
                    viewHolder.txtProgress.setText("...");
                    viewHolder.txtSpeed.setText("");
                    viewHolder.txtDownload.setText("");

                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    dotPopupMenu.inflate(R.menu.menu_download_connecting);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                } else if(download.getStatus() == Download.STATUS_PAUSE) {
                    viewHolder.txtStatus.setText(R.string.dm_status_pause);
                    viewHolder.txtProgress.setText(String.format(Locale.getDefault(), "%d%%", download.getProgress()));
                    viewHolder.txtSpeed.setText("");
                    viewHolder.txtDownload.setText(String.format("%s/%s", Util.bytesToString(download.getDownloaded(), false), Util.bytesToString(download.getTotal(), false)));

                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    dotPopupMenu.inflate(R.menu.menu_download_pause);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                    // Resume is enabled only for resumable downloads; otherwise the item stays
                    // visible but disabled.
                    if(download.isResumable()) {
                        dotPopupMenu.getMenu().findItem(R.id.menuResume).setEnabled(true);
                    } else {
                        dotPopupMenu.getMenu().findItem(R.id.menuResume).setEnabled(false);
                    }
                } else if(download.getStatus() == Download.STATUS_CANCEL) {
                    viewHolder.txtStatus.setText(R.string.dm_status_cancel);
                    viewHolder.txtProgress.setText("");
                    viewHolder.txtSpeed.setText("");
                    viewHolder.txtDownload.setText("");

                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    // Cancelled and failed downloads share one menu resource.
                    dotPopupMenu.inflate(R.menu.menu_download_cancel_error);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                } else if(download.getStatus() == Download.STATUS_ERROR) {
                    viewHolder.txtStatus.setText(R.string.dm_status_error);
                    viewHolder.txtProgress.setText("");
                    viewHolder.txtSpeed.setText("");
                    viewHolder.txtDownload.setText("");

                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    dotPopupMenu.inflate(R.menu.menu_download_cancel_error);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                } else if(download.getStatus() == Download.STATUS_SUCCESS) {
                    viewHolder.txtStatus.setText(R.string.dm_status_success);
                    viewHolder.txtProgress.setText("");
                    viewHolder.txtSpeed.setText("");
                    viewHolder.txtDownload.setText("");

                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    dotPopupMenu.inflate(R.menu.menu_download_success);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                } else if(download.getStatus() == Download.STATUS_PREPARED) {
                    viewHolder.txtStatus.setText(R.string.dm_status_prepared);
                    viewHolder.txtProgress.setText("");
                    viewHolder.txtSpeed.setText("");
                    viewHolder.txtDownload.setText("");

                    ViewPopupMenu dotPopupMenu = new ViewPopupMenu(DownloadActivity.this, viewHolder.btnOptions);
                    dotPopupMenu.inflate(R.menu.menu_download_prepared);
                    dotPopupMenu.setOnMenuItemClickListener(downloadMenuItemClickListener(download));
                }
            }
        });
        downloadAdapter.setOn(recDownloads, false);

        // The rows are kept at a fixed size, and up to 20 off-screen item views are cached.
        recDownloads.setHasFixedSize(true);
        recDownloads.setItemViewCacheSize(20);
        recDownloads.setDrawingCacheEnabled(true);
        recDownloads.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
        ((DefaultItemAnimator) recDownloads.getItemAnimator()).setSupportsChangeAnimations(false);

    }

    /**
     * Maps each popup menu item to a service command for the given download. Service commands are
     * sent by binding and starting DownloadService with an intent that carries the command and the
     * download id. Any resulting list changes come back through the registered callback rather
     * than being applied here.
     */
    private PopupMenu.OnMenuItemClickListener downloadMenuItemClickListener(final Download download) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId() == R.id.menuCancel) {
                    // Every command branch follows the same sequence as onStart: bind with the
                    // shared connection, then start the service in the foreground so the command
                    // intent is delivered.
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_CANCEL);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());

                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                } else if(menuItem.getItemId() == R.id.menuPause) {
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_PAUSE);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());

                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                } else if(menuItem.getItemId() == R.id.menuResume) {
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_RESUME);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());

                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                } else if(menuItem.getItemId() == R.id.menuRestart) {
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_RESTART);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());

                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                } else if(menuItem.getItemId() == R.id.menuRemove) {
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_REMOVE);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());

                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                } else if(menuItem.getItemId() == R.id.menuStart) {
                    // Start is the command sent for a prepared download.
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_START);
                    intent.putExtra(DownloadService.PARAM_DOWNLOAD_ID, download.getId());

                    getApplicationContext().bindService(intent, serviceConnection, 0);
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                } else if(menuItem.getItemId() == R.id.menuOpenFile) {
                    // The file is taken from the entry found by id in the current list, not from
                    // the row's download object.
                    Uri uri = downloads.getById(download.getId()).getFile().getUri();
                    // Opens the file's URI through an app chooser titled with the open-file
                    // string.
                    IntentUtil.openWithActivity(DownloadActivity.this, uri, true, getString(R.string.dm_open_file));
                } else if(menuItem.getItemId() == R.id.menuCopyUrl) {
                    // Copies the download's URL to the clipboard and confirms it with a short
                    // toast.
                    AppUtil.setClipboardText(getApplicationContext(), download.getDownloadUrl());
                    ToastCustom.showText(getApplicationContext(), getString(R.string.dm_url_copied_to_clipboard), Toast.LENGTH_SHORT);
                } else if(menuItem.getItemId() == R.id.menuShare) {
                    // Sharing uses the file URI held by this row's own download object.
                    IntentUtil.intentShare(DownloadActivity.this, download.getFile().getUri(), getString(R.string.dm_menu_share));
                }
                return false;
            }
        };
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves exactly like the back button.
        onBackPressed();
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toolbar items appear only when action buttons are enabled. When adding is not allowed,
        // the variant menu without the add item is inflated. Returning false means no options menu
        // is shown.
        if(ConfigStatic.enableActivityActionButtons) {
            if(ConfigStatic.allowAddActionFromActivity) {
                getMenuInflater().inflate(R.menu.actionbar_menu, menu);
            } else {
                getMenuInflater().inflate(R.menu.actionbar_manu_no_add, menu);
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuAdd) {
            // The add dialog asks for a URL in a single-line text field.
            final EditText editText = new EditText(this);
            editText.setSingleLine(true);

            new AlertDialog.Builder(this)
                .setTitle(R.string.dm_menu_add)
                    .setMessage(R.string.dm_enter_url)
                    .setView(editText)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            URL url = null;
                            try {
                                // new URL throws for text without a known protocol, such as
                                // "example.com/file.zip". That exception leaves url null, so the
                                // invalid-URL toast is shown instead.
                                url = new URL(editText.getText().toString());
                            } catch (Exception ignored) { }

                            if(url != null && url.toString().length() > 0) {
                                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                                intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_ADD);
                                intent.putExtra(DownloadService.PARAM_DOWNLOAD_URL, url.toString());
                                // The target folder is always the static default directory wrapped
                                // in a FileWrapper, and the filename extra is sent as an empty
                                // string.
                                intent.putExtra(DownloadService.PARAM_DOWNLOAD_DIR, new FileWrapper(getApplicationContext(), ConfigStatic.defaultDownloadDir));
                                intent.putExtra(DownloadService.PARAM_FILENAME, "");
                                getApplicationContext().bindService(intent, serviceConnection, 0);
                                ContextCompat.startForegroundService(getApplicationContext(), intent);
                            } else {
                                ToastCustom.showText(getApplicationContext(), getString(R.string.dm_invalid_url), Toast.LENGTH_SHORT);
                            }
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
            // The 20 dp left and right margins are applied after show(), once the dialog holds the
            // EditText.
            ViewUtil.setMargins(editText, ViewUtil.dpToPix(this, 20), 0, ViewUtil.dpToPix(this, 20), 0);
        } else if(item.getItemId() == R.id.menuClear) {
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            // Clear carries no download id. The rows it removes are reported back through onClear.
            intent.putExtra(DownloadService.COMMAND, DownloadService.COMMAND_CLEAR);
            getApplicationContext().bindService(intent, serviceConnection, 0);
            ContextCompat.startForegroundService(getApplicationContext(), intent);
        }
        // Items not handled above, such as home, fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
