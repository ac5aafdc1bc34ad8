/*
 * Opens config.db at schema version 1 and, on first open, creates its single table of text
 * name/value pairs keyed by an autoincrementing integer id.
 */
package com.sec.android.nearby.mediaserver.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind ConfigProvider: one table, config, of named values.
 */
public class ConfigDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "config";
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";

    public ConfigDBHelper(Context context) {
        // Passing a higher version here makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "config.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_VALUE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data for any pair of versions: the table is dropped and onCreate
        // rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
