/*
 * Acts as a content provider over the app's default shared preferences. query answers with a
 * single-column cursor named value, and insert writes one string entry. delete and update change
 * nothing and return 0, and getType reports no type.
 */
package org.velvoza.vgjr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

// Exposes the "id" and "error" preferences through query and stores the first value passed to insert.
public class SettingsManager extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        MatrixCursor cursor=new MatrixCursor(new String[] {"value"});
        // Any other selection, including null, yields a cursor with no rows; a preference that was
        // never stored comes back as a row holding null.
        if ("id".equals(selection) || "error".equals(selection)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            cursor.addRow(new String[] {preferences.getString(selection, null)});
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // An empty ContentValues throws NoSuchElementException here, and a value that isn't a
        // String throws ClassCastException at the cast below.
        Map.Entry<String, Object> entry = values.valueSet().iterator().next();
        editor.putString(entry.getKey(), (String)entry.getValue());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // insert returns before the write has finished.
        editor.apply();
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
