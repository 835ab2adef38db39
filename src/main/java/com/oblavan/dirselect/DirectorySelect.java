/*
 * Lets a caller pick a directory and receive its Uri through a callback. The constructor registers
 * one result listener on the host activity. Each call to select() then starts either the system
 * document-tree picker (Lollipop and later) or the in-app FileDirSelectActivity, both under the
 * same request code. When a matching successful result arrives, the listener takes persistable
 * read/write permission where the platform supports it and passes the Uri on. Construct the object
 * before calling select(), so the listener is in place when the result returns.
 */
package com.oblavan.dirselect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.oblavan.android_util.classes.ActivityCustom;
import com.oblavan.android_util.classes.FileWrapper;

public class DirectorySelect {

    public interface SelectedInterface {
        void selectedUri(Uri uri);
    }

    /**
     * Request code used both to launch the picker and to filter results. It must differ from the
     * host's other requests, or their results would also reach the callback.
     */
    private int request;
    private ActivityCustom activityCustom;

    public DirectorySelect(final ActivityCustom activityCustom, final int request, final SelectedInterface selectedInterface) {

        this.request = request;
        this.activityCustom = activityCustom;

        activityCustom.addOnActivityResultListener(new ActivityCustom.OnActivityResultListener() {
            @Override
            public void onActivityResult(int req, int res, Intent data) {

                // Cancelled results, results without data and results for other request codes are
                // ignored, so the callback does not fire for them.
                if(req == request && res == Activity.RESULT_OK && data != null) {

                    Uri uri = data.getData();

                    // Persistable grants apply only to picker Uris on API 21 and later. Older
                    // platforms return a plain file Uri from FileDirSelectActivity.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri != null) {
                        activityCustom.getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // The Uri can still be null here and is passed on as is.
                    selectedInterface.selectedUri(uri);
                }
            }
        });
    }

    public void select(FileWrapper initialFile) {

        Intent intent;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

            // The starting-location extra exists only from API 26, and only a non-file Uri is
            // handed to it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && initialFile != null && initialFile.getUri() != null && !initialFile.isFileScheme()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFile.getUri());
            }
        }else {
            intent = new Intent(activityCustom, FileDirSelectActivity.class);

            // The fallback activity reads only file-scheme data, so other Uris are not passed to
            // it.
            if(initialFile != null && initialFile.isFileScheme()) {
                intent.setData(initialFile.getUri());
            }
        }

        activityCustom.startActivityForResult(intent, request);
    }
}
