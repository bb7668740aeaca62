/*
 * Stores each cell of a path's single row in the private preference file under the key
 * "segment.column". Every operation first maps the URI's last segment to its column list and
 * rejects unknown paths. The public data methods are synchronized, so reads and writes on this
 * instance do not interleave, and each insert, update or delete that changes data notifies
 * observers of that URI.
 */
package com.pelsavio.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own provider behind SsoTokenMetaData (/token, /oidc) and ProtectionMetaData
 * (/protection). Each path is a table of at most one row, kept in a private preference file:
 * query gives that row (or none while nothing is stored), insert and update write it (update
 * also creates it, since callers such as TMPWPWiFiService only update), delete removes it.
 */
public class SsoProvider extends ContentProvider {
    private static final String LOG_TAG = LogInformation.makeLogTag(SsoProvider.class);
    private static final String PREFS_NAME = "sso_provider";

    /**
     * Maps a last path segment to its table's columns; only these three segments are accepted.
     */
    private static final Map<String, String[]> COLUMNS = new HashMap<>();
    static {
        COLUMNS.put("token", new String[]{"token"});
        COLUMNS.put("oidc", new String[]{"oidcstate"});
        COLUMNS.put("protection", new String[]{"ProtectionEnable"});
    }

    private SharedPreferences mPrefs;

    @Override
    public boolean onCreate() {
        mPrefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return true;
    }

    /**
     * Throws IllegalArgumentException for any other segment, so query, getType, insert, update and
     * delete all reject unknown URIs through this method or hasRow.
     */
    private static String[] columnsOf(Uri uri) {
        String[] columns = COLUMNS.get(uri.getLastPathSegment());
        if (columns == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return columns;
    }

    /**
     * For example, the /protection path with column ProtectionEnable gives the key
     * protection.ProtectionEnable.
     */
    private static String keyOf(Uri uri, String column) {
        return uri.getLastPathSegment() + "." + column;
    }

    /**
     * A row exists as soon as any of the path's columns has a stored key, so a partly written row
     * still counts.
     */
    private boolean hasRow(Uri uri) {
        for (String column : columnsOf(uri)) {
            if (mPrefs.contains(keyOf(uri, column))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A caller's projection is used as given, and a column outside the table reads null;
        // projection {"x"} on /token returns one null cell when a token is stored.
        String[] columns = projection != null ? projection : columnsOf(uri);
        MatrixCursor cursor = new MatrixCursor(columns);
        if (hasRow(uri)) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Values are always stored as strings, so getString reads every cell.
                row[i] = mPrefs.getString(keyOf(uri, columns[i]), null);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        columnsOf(uri);
        return "vnd.android.cursor.item/vnd." + SsoTokenMetaData.AUTHORITY + "." + uri.getLastPathSegment();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        write(uri, values);
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        write(uri, values);
        // Reports one row changed even when values held none of the path's columns.
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // When nothing is stored, nothing is removed and no change notice is sent.
        if (!hasRow(uri)) {
            return 0;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String column : columnsOf(uri)) {
            editor.remove(keyOf(uri, column));
        }
        // commit writes synchronously, so a query made right after sees the removal before
        // observers are told.
        editor.commit();
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(LOG_TAG, "delete " + uri);
        return 1;
    }

    /**
     * Only the path's own columns are kept; other keys in values are ignored.
     */
    private void write(Uri uri, ContentValues values) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String column : columnsOf(uri)) {
            // A null values, or one lacking the column, leaves any stored value as it was.
            if (values != null && values.containsKey(column)) {
                // getAsString turns non-string values into text, so an Integer 1 is stored as "1".
                editor.putString(keyOf(uri, column), values.getAsString(column));
            }
        }
        editor.commit();
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(LOG_TAG, "write " + uri);
    }
}
