/*
 * Works on documents reached through the Storage Access Framework, where a folder is a tree Uri
 * granted to the app rather than a file path. getNotExistChildName builds child Uris by appending
 * a name to the tree's document id and probes them for a free name. listFiles instead queries the
 * provider for the tree's actual children. rename and remove pass a document Uri to
 * DocumentsContract and turn FileNotFoundException into null or false.
 */
package com.oblavan.android_util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DocumentFileUtil {

    public static String getNotExistChildName(Context context, Uri treeUri, String name) {
        //WARNING: name can`t include path, Uri must be treeUri
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        // commons-io splits report.pdf into base report and extension pdf, so the candidates are
        // report_1.pdf, report_2.pdf and so on until one does not exist.
        String filename = FilenameUtils.getBaseName(name);
        String extension = FilenameUtils.getExtension(name);
        DocumentFile documentFile = buildDocumentUsingTree(context, treeUri, name);

        if (extension.length() > 0) {
            for (int i = 1; documentFile.exists(); i++) {
                name = filename + "_" + i + "." + extension;
                documentFile = buildDocumentUsingTree(context, treeUri, name);
            }
        }
        else {
            // Without an extension the counter goes straight after the name, as in notes_1.
            for (int i = 1; documentFile.exists(); i++) {
                name = filename + "_" + i;
                documentFile = buildDocumentUsingTree(context, treeUri, name);
            }
        }

        // The name is free only at the moment of the check; nothing is created here.
        return name;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static DocumentFile buildDocumentUsingTree(Context context, Uri treeUri, String name) {
        // The child id is the tree's document id, a slash and name, so name must be a bare file
        // name; fromSingleUri wraps that Uri so that exists() can query it.
        return DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)+"/"+name));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Uri[] listFiles(Context context, Uri treeUri)
    {
        final ContentResolver resolver = context.getContentResolver();
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));

        List<Uri> results = new ArrayList<>();
        Cursor c = null;

        try {
            // Only the document id column is fetched, since that is all a child Uri needs.
            c = resolver.query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                    null, null, null);
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        documentId);
                results.add(documentUri);
            }
        } catch (Exception e) {
            // Any failure during the query or iteration ends here, and whatever was collected so
            // far is returned, possibly an empty array.
            Log.e("ContentValues", "Failed query: " + e);
        } finally {
            // closeQuietly accepts null, so this also works when no cursor was obtained.
            IOUtils.closeQuietly(c);
        }

        return results.toArray(new Uri[results.size()]);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Uri rename(Context context, Uri root, String name) {
        try {
            // Returns the Uri the document has after renaming, which may differ from root, or null
            // when the document is not found.
            return DocumentsContract.renameDocument(context.getContentResolver(), root, name);
        }
        catch (FileNotFoundException e) {
            Log.e("Rename", Log.getStackTraceString(e));
            return null;
        }
    }

    // The three-argument removeDocument exists from Android 7.0.
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean remove(Context context, Uri root, Uri parent) {
        try {
            // Removes the document root from the directory parent.
            return DocumentsContract.removeDocument(context.getContentResolver(), root, parent);
        }
        catch (FileNotFoundException e) {
            Log.e("Remove", Log.getStackTraceString(e));
            return false;
        }
    }
}
