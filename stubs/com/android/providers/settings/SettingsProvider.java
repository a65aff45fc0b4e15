/*
 * Stand-in for the host's SettingsProvider (content://settings), which Robolectric does not
 * install: it answers queries on the system table with the rows Robolectric's Settings.System
 * holds, filtered by a "name LIKE ?" selection, so that a whole-table read sees what
 * Settings.System.putInt wrote.
 */
package com.android.providers.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.UserHandle;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public class SettingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Pattern like = null;
        // Unlike the host's provider, this ignores the uri's table and the projection: every query
        // gives name and value columns from the current user's system rows.
        if ("name LIKE ?".equals(selection)) {
            like = Pattern.compile(("\\Q" + selectionArgs[0] + "\\E")
                    .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "value"});
        for (Map.Entry<String, Optional<Object>> row : systemRows().entrySet()) {
            if (like != null && !like.matcher(row.getKey()).matches()) continue;
            cursor.addRow(new Object[]{row.getKey(), row.getValue().map(String::valueOf).orElse(null)});
        }
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Optional<Object>> systemRows() {
        try {
            java.lang.reflect.Field table = Class.forName(
                    "org.robolectric.shadows.ShadowSettings$ShadowSystem")
                    .getDeclaredField("settingsByUser");
            table.setAccessible(true);
            Object rows = table.get(null);
            return (Map<String, Optional<Object>>) Class.forName("com.google.common.collect.Table")
                    .getMethod("row", Object.class).invoke(rows, UserHandle.myUserId());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Robolectric Settings.System table", e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts throw here, whereas the host's provider stores the row.
        throw new UnsupportedOperationException("write through Settings.System");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("write through Settings.System");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("write through Settings.System");
    }
}
