/*
 * Serves one SQLite table through a ContentProvider. A UriMatcher maps the table path to code 1
 * and a path ending in a numeric row id to code 2, and each operation switches on that code.
 * onCreate builds the database helper that every later call uses to open the database. Single-row
 * operations put an id filter in front of the caller's own condition, and changes that affect rows
 * notify observers of the URI that was used.
 */
package com.sec.android.nearby.mediaserver.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class ConfigProvider extends ContentProvider {

    /**
     * Base URI; insert appends the new row id to it to form the returned item URI.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.sec.android.nearby.mediaserver.config/config");

    /**
     * Code 1 is the whole table and code 2 is one row. The "#" wildcard matches only digits, so
     * the id segment read later is always numeric.
     */
    public static final UriMatcher URIMATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        URIMATCHER.addURI("com.sec.android.nearby.mediaserver.config", "config",
                1);
        URIMATCHER.addURI("com.sec.android.nearby.mediaserver.config",
                "config/#", 2);
    }

    /**
     * Assigned in onCreate; every query, insert, update and delete dereferences it, so it must be
     * set before those calls.
     */
    ConfigDBHelper mOpenHelper = null;

    @Override
    public String getType(Uri uri) {
        String str = "";
        switch (URIMATCHER.match(uri)) {
        case 1:
            str = "vnd.config.cursor.dir/config";
            break;
        case 2:
            str = "vnd.config.cursor.item/config";
            break;
        default:
            // Any URI the matcher does not know is rejected rather than given a MIME type.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return str;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new ConfigDBHelper(getContext());

        // Always true, since a constructor result is never null.
        return (mOpenHelper != null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (URIMATCHER.match(uri)) {
        case 1:
            // SQLiteDatabase.insert returns -1 on error, and this code treats any id of zero or
            // less as a failure.
            long rowID = db.insert(ConfigDBHelper.TABLE_NAME, null, values);

            if (rowID <= 0)
                throw new SQLException("Failed to insert row into : " + uri);

            getContext().getContentResolver().notifyChange(uri, null);
            // For example, a new row id 5 gives the item URI ending in config/5, which the matcher
            // maps to code 2.
            return ContentUris.withAppendedId(CONTENT_URI, rowID);
        }

        // Only the table URI accepts inserts; an item URI falls through to this exception.
        throw new IllegalArgumentException("Unknown URI : " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (URIMATCHER.match(uri)) {
        case 1:
            count = db.update(ConfigDBHelper.TABLE_NAME, values, where,
                    whereArgs);
            break;
        case 2:
            // For the path config/7, getPathSegments returns ["config", "7"], so index 1 is the
            // row id "7".
            String itemIndex = uri.getPathSegments().get(1);
            // For example, id 7 with where "a=? OR b=?" becomes KEY_ID=7 AND (a=? OR b=?). The
            // parentheses keep the caller's OR inside the id filter, so it cannot match other
            // rows.
            count = db.update(
                    ConfigDBHelper.TABLE_NAME,
                    values,
                    ConfigDBHelper.KEY_ID
                            + "="
                            + itemIndex
                            + (TextUtils.isEmpty(where) ? "" : " AND (" + where
                                    + ")"), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified only when at least one row actually changed.
        if (count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (URIMATCHER.match(uri)) {
        case 1:
            // A null where deletes every row of the table and returns how many were removed.
            count = db.delete(ConfigDBHelper.TABLE_NAME, where, whereArgs);
            break;
        case 2:
            String itemIndex = uri.getPathSegments().get(1);
            // The same id-plus-parenthesised-condition pattern as in update, for the same reason.
            count = db.delete(
                    ConfigDBHelper.TABLE_NAME,
                    ConfigDBHelper.KEY_ID
                            + "="
                            + itemIndex
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ")" : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (count != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Reads only need a readable handle, and the query path does not modify the table.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (URIMATCHER.match(uri)) {
        case 1:
            cursor = db.query(ConfigDBHelper.TABLE_NAME, projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case 2:
            String itemIndex = uri.getPathSegments().get(1);
            // Selection arguments still bind only to the caller's placeholders; the id itself is
            // written straight into the SQL text.
            cursor = db.query(
                    ConfigDBHelper.TABLE_NAME,
                    projection,
                    ConfigDBHelper.KEY_ID
                            + "="
                            + itemIndex
                            + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                    + selection + ")"), selectionArgs, null,
                    null, sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return cursor;
    }

}
