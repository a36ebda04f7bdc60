/*
 * Lists the saved presets to GalaxyBar, which holds ru.talritec.permission.USE_PRESETS, so that it
 * can offer a shortcut for each. A query on PRESETS reads the JSON array that MainActivity keeps
 * under "presets" in the talritec preferences and returns one row a preset, with the columns id
 * and name. MainActivity notifies PRESETS after every change. Writes are not supported.
 */
package ru.talritec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PresetProvider extends ContentProvider {
    static final Uri PRESETS = Uri.parse("content://ru.talritec.presets/presets");

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"id", "name"});
        try {
            JSONArray arr = new JSONArray(getContext().getSharedPreferences(MainActivity.PREFS_NAME,
                    Context.MODE_PRIVATE).getString("presets", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                cursor.addRow(new Object[] {o.optString("id", ""), o.optString("name")});
            }
        } catch (Exception ignore) { }
        cursor.setNotificationUri(getContext().getContentResolver(), PRESETS);
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Presets are read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Presets are read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Presets are read-only");
    }
}
