// Stand-in, kept in stubs/, for the Android media store's content provider (authority "media"),
// which Robolectric does not have. It is not part of the app.
package com.cyrevik.zad_ssaim.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the media entries added by the app in memory: each row has an _id, answers its MIME type
 * and opens the file it names.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Entries live only in this list and are lost with the provider, unlike Android's media store,
     * which keeps them in a database.
     */
    private final List<ContentValues> rows = new ArrayList<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, ++lastId);
        rows.add(row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    /**
     * Deletes one entry by its address, or the entries whose column matches a "column=?"
     * selection.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
            if (matches(it.next(), uri, selection, selectionArgs)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            if (matches(row, uri, selection, selectionArgs)) {
                found.add(row);
            }
        }
        String[] columns = projection != null ? projection
                : found.isEmpty() ? new String[]{MediaStore.MediaColumns._ID} : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = row(uri);
        }
        if (row == null) {
            throw new FileNotFoundException("No media entry " + uri);
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, while Android's media store changes the matching entries.
        throw new UnsupportedOperationException("The media store stand-in does not update entries");
    }

    private ContentValues row(Uri uri) {
        for (ContentValues row : rows) {
            if (matches(row, uri, null, null)) {
                return row;
            }
        }
        return null;
    }

    private static boolean matches(ContentValues row, Uri uri, String selection, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+") && !last.equals(row.getAsString(MediaStore.MediaColumns._ID))) {
            return false;
        }
        if (selection == null) {
            return true;
        }
        // Only a single "column=?" selection with its first argument is understood here, while
        // Android's media store takes any SQL where clause with all its arguments.
        String column = selection.replace("=?", "").trim();
        return selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].equals(row.getAsString(column));
    }
}
