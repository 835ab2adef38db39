/*
 * Wraps a Uri, kept as a string, that names either a plain file (file scheme) or a document from a
 * document provider, and gives one File-like API over both. Each operation checks isFileScheme and
 * goes to java.io.File or to DocumentFile. The document path needs API 21 and a Context, which
 * comes from a ContextProvider. Parcelling carries only the Uri string, so a restored wrapper has
 * no provider until provideContext is called, and methods needing one throw NoContextException.
 * New wrappers it returns share this provider, except from createFile for file Uris.
 */
package com.oblavan.android_util.classes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.oblavan.android_util.DocumentFileUtil;
import com.oblavan.android_util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Envoltorio de un Uri que puede ser de esquema file o de un proveedor de documentos
 */
public class FileWrapper implements Parcelable {

    /**
     * 0, as the parcel holds only a string and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The anonymous provider keeps a reference to context for as long as this wrapper lives.
     */
    public FileWrapper(Context context, Uri uri) {
        setUri(uri);
        provideContext(new ContextProvider() {
            @Override
            public Context getContext() {
                return context;
            }
        });
    }

    /**
     * The string is stored without parsing; getUri parses it on each call.
     */
    public FileWrapper(Context context, String uri) {
        this.uriString = uri;
        provideContext(new ContextProvider() {
            @Override
            public Context getContext() {
                return context;
            }
        });
    }

    public FileWrapper(ContextProvider contextProvider, Uri uri) {
        setUri(uri);
        this.contextProvider = contextProvider;
    }

    public FileWrapper(ContextProvider contextProvider, String uri) {
        this.uriString = uri;
        this.contextProvider = contextProvider;
    }

    /**
     * Only the Uri string is restored; the provider stays null.
     */
    protected FileWrapper(Parcel in) {
        uriString = in.readString();
    }

    public Uri getUri() {
        if (uriString != null)
            return Uri.parse(uriString);
        return null;
    }

    /**
     * A null uri is ignored, leaving any earlier value in place.
     */
    public void setUri(Uri uri) {
        if (uri != null) {
            this.uriString = uri.toString();
        }
    }

    public boolean isFileScheme() {
        if (getUri() == null) {
            return false;
        }
        if (getUri().getScheme() != null)
            return getUri().getScheme().equals("file");
        return false;
    }

    /**
     * Non-file Uris are checked through DocumentFile, which asks the provider.
     */
    public boolean exist() {
        if (getUri() == null) {
            return false;
        }
        if (isFileScheme()) {
            return getFile().exists();
        } else {
            return getDocumentFile().exists();
        }
    }

    @Override
    public String toString() {
        return uriString != null ? this.uriString : "";
    }


    /**
     * Retorna null si el Uri no es de esquema file
     */

    public File getFile() {
        if (getUri() == null)
            return null;

        if (isFileScheme()) {
            return new File(getUri().getPath());
        }
        return null;
    }

    /**
     * A single-document Uri opens with fromSingleUri; any other non-file Uri is treated as a tree
     * Uri. Null for file Uris and below API 21.
     */
    public DocumentFile getDocumentFile() {
        if (getUri() == null)
            return null;

        if (!isFileScheme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if (DocumentsContract.isDocumentUri(context(), getUri()))
                return DocumentFile.fromSingleUri(context(), getUri());
            else
                return DocumentFile.fromTreeUri(context(), getUri());
        return null;
    }

    public String getName() {
        if (getUri() == null) {
            return null;
        }
        if (isFileScheme()) {
            return getFile().getName();
        } else {
            return getDocumentFile().getName();
        }
    }

    public boolean isFile() {
        if (getUri() == null)
            return false;

        if (isFileScheme()) {
            return getFile().isFile();
        }
        return getDocumentFile().isFile();
    }

    public boolean isDirectory() {
        if (getUri() == null)
            return false;

        if (isFileScheme()) {
            return getFile().isDirectory();
        }
        return getDocumentFile().isDirectory();
    }

    /**
     * Emula File.listFiles()
     * En caso de no estar trabajando con simples archivos, debe
     * brindar un Uri valido para cada uno
     *
     * @param uri Uri del arbol cuyos documentos hijos se listan
     */
    public FileWrapper[] listFiles(Uri uri) {
        if (getUri() == null)
            return null;

        // The file branch lists this wrapper's own File. The document branch ignores this
        // wrapper's Uri and lists the children of the tree given as uri, which must be a tree Uri.
        if (isFileScheme()) {
            ArrayList<FileWrapper> fw = new ArrayList<>();
            for (File f : getFile().listFiles()) {
                fw.add(new FileWrapper(contextProvider, Uri.fromFile(f)));
            }
            return fw.toArray(new FileWrapper[0]);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ContentResolver contentResolver = context().getContentResolver();
            // Children are addressed under that same tree, so each child wrapper can be used for
            // further tree calls.
            final Uri childrenUri =
                    DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                            DocumentsContract.getTreeDocumentId(uri));
            ArrayList<FileWrapper> files = new ArrayList<>();

            Cursor c = null;
            try {
                // Only the document id column is read, ordered by display name descending. A query
                // error is logged, and the children read so far are returned.
                c = contentResolver.query(childrenUri,
                        new String[]{
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID
                        }, null, null, DocumentsContract.Document.COLUMN_DISPLAY_NAME + " DESC");
                while (c.moveToNext()) {
                    final String documentId = c.getString(0);
                    final Uri documentUri =
                            DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                    files.add(new FileWrapper(contextProvider, documentUri));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            } finally {
                IOUtils.closeQuietly(c);
            }
            return files.toArray(new FileWrapper[0]);
        }
        return null;
    }

    /**
     * Tanto el fichero como el directorio padre deben tener un Uri valido
     */
    public FileWrapper getParent() {
        if (getUri() == null)
            return null;

        if (isFileScheme()) {
            return new FileWrapper(contextProvider,
                    Uri.fromFile(getFile().getParentFile()));
        }
        DocumentFile documentFile = getDocumentFile();
        // Null when DocumentFile reports no parent, as for a single-document Uri or the tree root.
        return (documentFile != null && documentFile.getParentFile() != null)
                ? new FileWrapper(contextProvider, documentFile.getParentFile().getUri()) : null;
    }

    /**
     * retorna un NUEVO objeto wrap con la nueva uri
     *
     * @param newName
     */
    public FileWrapper rename(String newName) {
        // This wrapper keeps the old Uri; use the returned one. A failed rename in either branch
        // gives null.
        if (getUri() == null)
            return null;

        if (isFileScheme()) {
            // The new name stays in the same parent folder.
            File to = new File(getFile().getParent(), newName);
            if (getFile().renameTo(to))
                return new FileWrapper(contextProvider, Uri.fromFile(to));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                // The provider returns the document's Uri after the rename, which may differ from
                // the old one.
                Uri newUri = DocumentsContract.renameDocument(context().getContentResolver(), getUri(), newName);
                return new FileWrapper(contextProvider, newUri);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
        return null;
    }

    public boolean delete() {
        if (getUri() == null)
            return false;

        if (isFileScheme()) {
            return getFile().delete();
        }
        return getDocumentFile().delete();
    }

    public long length() {
        // -1 marks a missing Uri; a file that does not exist gives 0 from File.length.
        if (getUri() == null)
            return -1;

        if (isFileScheme()) {
            return getFile().length();
        }

        return getDocumentFile().length();
    }

    public String getType() {
        if (getUri() == null)
            return null;

        // Example: "photo.jpg" gives "jpg", mapped to "image/jpeg"; an unknown or missing
        // extension gives null.
        if (isFileScheme())
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    FilenameUtils.getExtension(getFile().getName()));

        // The provider's own type is used, not the name.
        return getDocumentFile().getType();
    }

    public FileOutputStream getOutputStream() {
        if (getUri() == null)
            return null;

        FileOutputStream fileOutputStream = null;
        try {
            // Opens through the content resolver for both schemes, so a context is required. For
            // file Uris, "rw" does not truncate, so shorter writes leave old bytes at the end. A
            // missing target yields null. Closing the stream also closes its ParcelFileDescriptor.
            fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(context().getContentResolver().
                    openFileDescriptor(getUri(), "rw"));
        } catch (FileNotFoundException e) {
        }
        return fileOutputStream;

    }

    /**
     * Si Uri no apunta a un directorio, el resultado es imprevisible
     *
     * @param name
     * @return inmediatamente que el directorio no exista retorna null
     */
    public FileWrapper createFile(String name) {
        if (getUri() == null)
            return null;

        if (isFileScheme()) {
            // A file Uri that is not a directory gives null.
            if (getFile().isDirectory()) {
                try {
                    File file = new File(getFile(), name);
                    // createNewFile is false when the name already exists, and then null is
                    // returned. This branch wraps the result through context(), so it throws
                    // NoContextException when no provider was set.
                    if (file.createNewFile())
                        return new FileWrapper(context(), Uri.fromFile(file));
                } catch (IOException e) {
                }
            }
        } else {
            // The returned wrapper uses the Uri the provider reports for the created document.
            DocumentFile file = getDocumentFile().createFile("*/*", name);
            if (file != null) {
                return new FileWrapper(contextProvider, file.getUri());
            }
        }
        return null;
    }

    ///
    /// UTIL OPS
    ///

    private Context context() {
        // Every document operation comes through here, so a missing provider fails at once with
        // NoContextException.
        if (this.contextProvider == null)
            throw new NoContextException();

        return this.contextProvider.getContext();
    }

    private ContextProvider getContextProvider() {
        return this.contextProvider;
    }

    /**
     * Returns a file that doesn't exist this the parent child path and name as origin
     * but with text between round brackets at end
     *
     * @param name
     */
    public FileWrapper getNotExistChild(String name) {
        if (getUri() == null)
            return null;

        if (isFileScheme()) {
            // FileUtil chooses a name not yet taken. Missing parent folders are made, then the
            // file is created; a false or failed create gives null.
            File notExistFile = FileUtil.getNotExistFile(new File(getFile(), name));
            File currentParentFile = notExistFile.getParentFile();

            if (!currentParentFile.exists()) {
                currentParentFile.mkdirs();
            }
            try {
                if (notExistFile.createNewFile()) {
                    return new FileWrapper(contextProvider, Uri.fromFile(notExistFile));
                }
            } catch (IOException e) {
            }
        } else {
            // The same steps for documents, with the name picked by DocumentFileUtil and the file
            // created with the generic type.
            String notExistFile = DocumentFileUtil.getNotExistChildName(context(), getUri(), name);
            DocumentFile file = getDocumentFile().createFile("*/*", notExistFile);
            if (file != null) {
                return new FileWrapper(contextProvider, file.getUri());
            }
        }
        return null;
    }

    /**
     * Returns a valid file name that has not exists into this directory
     *
     * @param name
     */
    public String getNotExistChildName(String name) {
        if (getUri() == null)
            return null;

        // Only picks the name; nothing is created.
        if (isFileScheme()) {
            File notExistFile = FileUtil.getNotExistFile(new File(getFile(), name));
            return notExistFile.getName();
        } else {
            return DocumentFileUtil.getNotExistChildName(context(), getUri(), name);
        }
    }

    ///
    /// CONTEXT PROVIDER
    ///

    private static final String LOG_TAG = "FileWrapper";
    private String uriString;
    private ContextProvider contextProvider;

    /**
     * Replaces any earlier provider; needed after unparcelling before any operation that calls
     * context().
     */
    public void provideContext(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public interface ContextProvider {
        Context getContext();
    }

    /**
     * An inner class, so each instance needs a FileWrapper; thrown by context().
     */
    public class NoContextException extends RuntimeException {
        NoContextException() {
            super("This method cannot be executed, a context was not provided");
        }
    }

    ///
    /// PARCELABLE
    ///

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Uri string is written, not the provider, matching the Parcel constructor.
        dest.writeString(uriString);
    }

    /**
     * Required by Parcelable to rebuild wrappers, through the Parcel constructor.
     */
    public static final Creator<FileWrapper> CREATOR = new Creator<FileWrapper>() {
        @Override
        public FileWrapper createFromParcel(Parcel in) {
            return new FileWrapper(in);
        }

        @Override
        public FileWrapper[] newArray(int size) {
            return new FileWrapper[size];
        }
    };

}
