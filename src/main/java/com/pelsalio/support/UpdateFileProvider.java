/*
 * Serves downloaded update APKs from the app's cache directory through content URIs, so the system
 * installer can read them. uriFor builds the URI. openFile serves it only in read-only mode and
 * only when AppUpdatePolicy.validSharedPath accepts the path, which it resolves under
 * getCacheDir(); the other provider methods do nothing.
 */
package com.pelsalio.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a verified update APK from the cache directory to the system installer. Only read-only
 * access to paths that AppUpdatePolicy.validSharedPath accepts is served.
 */
public final class UpdateFileProvider extends ContentProvider {
    private static final String APK = "application/vnd.android.package-archive";

    public static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
            .path("/updates/" + file.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        // Any mode other than "r", or a path that validSharedPath rejects, is reported as a
        // missing file.
        if (!"r".equals(mode) || !AppUpdatePolicy.validSharedPath(path)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI reports the APK MIME type.
     */
    @Override public String getType(Uri uri) { return APK; }
    /**
     * No table access: queries return null, and inserts, deletes and updates change nothing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
