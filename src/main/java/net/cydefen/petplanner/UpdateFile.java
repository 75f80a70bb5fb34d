/*
 * A content provider that serves a single file: the cached verified-update.apk, opened read-only,
 * with the package-archive MIME type. Any other path throws FileNotFoundException. The query,
 * insert, delete and update methods change nothing and return null or 0.
 */
package net.cydefen.petplanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the verified update to the system installer, read-only, as Updater.AUTH/latest.apk. */
public final class UpdateFile extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact path matches, so a URI ending in /other.apk or /latest.apk/x is refused.
        if (!"/latest.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "verified-update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments,
            String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
