/*
 * Keeps inserted rows in a list and uses each row's one-based position as the id appended to the
 * returned URI. Query and type lookup parse that id back out of the URI and read the row. Delete
 * and update change nothing and report zero rows.
 */
package com.tallevel.voicechanger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's media store, which Robolectric does not have; keeps its rows in
 * memory. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private ContentValues row(Uri uri) {
        long id = ContentUris.parseId(uri);
        // Ids run from 1 to the row count: id 3 reads rows.get(2). An id of 0, one past the end,
        // or the -1 that parseId returns for a URI with no numeric last segment gives null.
        return id > 0 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns follow the caller's projection. An unknown id gives a cursor with
        // those columns and no rows, not null; a column the row lacks comes back as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = row(uri);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes the caller makes to its own ContentValues do not
        // reach the stored row.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
