package com.oblavan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.android.externalstorage.LocalDocumentsProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/**
 * The host's part for document-tree Uris: registers the stand-in storage provider over a local
 * folder the way a device has it. Tests that use it run with {@code @Config(shadows =
 * Storage.Resolver.class)}.
 */
public class Storage {

    /** Serves root through the provider and returns the tree Uri of root/folder, made first. */
    public static Uri tree(File root, String folder) {
        LocalDocumentsProvider.ROOT = root;
        new File(root, folder).mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.name = LocalDocumentsProvider.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.PREFIX + folder);
    }

    /** Hands the pre-O query forms to a documents provider in its Bundle form, as Android does. */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return query(uri, projection, selection, args, sortOrder, null);
        }

        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
                               CancellationSignal signal) {
            ContentProvider provider = getProvider(uri);
            if (provider instanceof DocumentsProvider)
                return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), signal);
            return super.query(uri, projection, selection, args, sortOrder, signal);
        }
    }
}
