/*
 * Serves one fixed cache file, capture.jpg, through a single content URI. openFile hands out a
 * descriptor in the caller's mode, so the same file can be written and later read. query reports
 * the display name document.jpg and the file's current size. Any other URI is refused with a
 * SecurityException, and insert, update and delete are unsupported.
 */
package bg.fentaro.app;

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

public class CameraFile extends ContentProvider {
    static final Uri URI = Uri.parse("content://bg.fentaro.app.camera/capture");

    static File file(Context context) { return new File(context.getCacheDir(), "capture.jpg"); }
    /**
     * Every operation that takes a URI calls this first, so no other path can reach a file.
     */
    void check(Uri uri) { if (!URI.equals(uri)) throw new SecurityException("Unknown URI"); }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "rw", is turned into descriptor flags.
        check(uri); return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        check(uri);
        // Without a projection, the name and size columns are returned.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Columns other than name and size get null in the single row.
        for (String name : projection)
            row.add(OpenableColumns.SIZE.equals(name) ? Long.valueOf(file(getContext()).length())
                    : OpenableColumns.DISPLAY_NAME.equals(name) ? "document.jpg" : null);
        return cursor;
    }
    @Override public String getType(Uri uri) { check(uri); return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
