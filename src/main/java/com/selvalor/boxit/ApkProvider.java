/*
 * Serves a single cached update APK, read-only, to other apps through a ContentProvider.
 * getUpdateFile fixes its location under the cache directory. query reports a display name and
 * size, and openFile hands out a read-only descriptor. Write operations do nothing.
 */
package com.selvalor.boxit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {

    public static final int RESERVED = 0;

    /**
     * Creates the updates directory when needed and returns the path whether or not the APK exists
     * yet.
     */
    public static File getUpdateFile(Context context) {
        final File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        return new File(dir, "update.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sort) {
        final MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // Always returns one row whatever the URI or projection. length() gives 0 when the file is
        // absent.
        c.addRow(new Object[]{ "selvalor-boxit.apk", getUpdateFile(getContext()).length() });
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment update.apk opened with mode "r" is served; any other name or mode
        // is reported as not found.
        if (!"update.apk".equals(uri.getLastPathSegment()) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(getUpdateFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * Insert, delete and update are no-ops returning null or 0, so the provider can't be changed
     * through this interface.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
