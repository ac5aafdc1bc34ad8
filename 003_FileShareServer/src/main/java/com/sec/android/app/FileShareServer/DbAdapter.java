/*
 * Stores inbound transfer records in a local SQLite database, with one status row per transfer and
 * one row per received file. Both tables are keyed by the transfer's inbound ID, not by each
 * other's row IDs. Callers must call open() before any insert, delete, query or clear, because
 * those methods use the handle it sets. Queries hand back cursors already moved to the first
 * matching row.
 */
package com.sec.android.app.FileShareServer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.secutil.Log;

import java.io.File;
import java.util.Iterator;

public class DbAdapter {
    
    // Debugging
    private static final String TAG = "[FileShare][Server]";
    /**
     * Added after TAG in every log message from this class, so the class name appears in the
     * output.
     */
    private static final String TAGClass = "DbAdapter : ";
    
	// This field is DB file name
	private static final String DATABASE_NAME = "inbound_transfer.db";

	// These fields is table name
	private static final String DATABASE_TABLE_1 = "status_tbl";
	private static final String DATABASE_TABLE_2 = "filelist_tbl";
    
    // This field is DB version
    private static final int DATABASE_VERSION = 1;
    
    // Fields of 1st database table
    public static final String KEY_ROWID = "_id";                   // _id integer primary key autoincrement
    /**
     * Links a status row to its file rows in the second table; it is not a primary key, so nothing
     * stops two status rows from sharing one value.
     */
    public static final String KEY_INBOUND_ID = "inbound_id";       // inbound_id integer
    public static final String KEY_SENDER_NAME = "sender_name";     // sender_name text not null
    public static final String KEY_TOTAL_SIZE = "total_size";       // total_size long
    public static final String KEY_TOTAL_COUNT = "total_count";     // total_count integer
    public static final String KEY_FAIL_COUNT = "fail_count";       // fail_count integer
    public static final String KEY_STATUS = "status";               // status integer
    
    // Fields of 2nd database table
    public static final String KEY_FILE_PATH = "file_path";         // file_path text not null
    
    // DB create operations
    private static final String DATABASE_CREATE_1 = 
        "CREATE TABLE " + DATABASE_TABLE_1 + " (" + KEY_ROWID+" integer primary key autoincrement,"
        + KEY_INBOUND_ID + " integer," + KEY_SENDER_NAME + " text not null," + KEY_TOTAL_SIZE + " long,"
        + KEY_TOTAL_COUNT + " integer," + KEY_FAIL_COUNT + " integer," + KEY_STATUS + " integer);";
    
    /**
     * One row per received file, tied to its transfer only through inbound_id; no constraint links
     * it to the first table.
     */
    private static final String DATABASE_CREATE_2 = 
        "CREATE TABLE " + DATABASE_TABLE_2 + " (" + KEY_ROWID+" integer primary key autoincrement,"
        + KEY_INBOUND_ID + " integer," + KEY_FILE_PATH + " text not null);";
    
    // Database helper and writable database
    private DatabaseHelper mDbHelper;
    /**
     * Null until open() runs; every data method dereferences it.
     */
    private SQLiteDatabase mDb;
    private Context mContext;
    
    // Initialize DbAdapter
    public DbAdapter(Context context) {
        this.mContext = context;
    }
    
    // Open DB
    public DbAdapter open() throws SQLException {
        // On first use this creates the database file and calls onCreate; when the stored version
        // is below DATABASE_VERSION it calls onUpgrade instead.
        mDbHelper = new DatabaseHelper(mContext);
    	mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    // Close DB
    public void close() {
        mDbHelper.close();
        mDb.close();
    }
    
 
    // DatabaseHelper inherited from SQLiteOpenHelper
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        /* Create the tables when the DB is first created */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // An exception here is only logged, so a failed create can leave the database with one
            // table or none.
            try {
               db.execSQL(DATABASE_CREATE_1);
               db.execSQL(DATABASE_CREATE_2);
            } catch(Exception e) {
               Log.e(TAG, TAGClass + "onCreate : exception " + e);
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops and rebuilds both tables, so all stored transfers are lost.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
            onCreate(db);
        }
    }
    
    /**
     * Insert a new Inbound transfer info into DB.
     */
    public void insertInboundInfo(InboundInfo inboundInfo) {
        // One ContentValues object is reused, and it is cleared after each insert so status
        // columns do not carry into the file rows.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_INBOUND_ID, inboundInfo.getInboundID());
        initialValues.put(KEY_SENDER_NAME, inboundInfo.getSenderName());
        initialValues.put(KEY_TOTAL_SIZE, inboundInfo.getTotalSize());
        initialValues.put(KEY_TOTAL_COUNT, inboundInfo.getTotalCount());
        initialValues.put(KEY_FAIL_COUNT, inboundInfo.getTotalFailedCount());
        initialValues.put(KEY_STATUS, inboundInfo.getCurrentStatus());
        mDb.insert(DATABASE_TABLE_1, null, initialValues);
        initialValues.clear();
        
        // Each file row repeats the transfer's inbound ID; an empty file list writes only the
        // status row.
        Iterator<File> iterator = inboundInfo.getFileList().iterator();
        while (iterator.hasNext()) {
            File curFile = iterator.next();
            initialValues.put(KEY_INBOUND_ID, inboundInfo.getInboundID());
            initialValues.put(KEY_FILE_PATH, curFile.getAbsolutePath());
            mDb.insert(DATABASE_TABLE_2, null, initialValues);
            initialValues.clear();
        }
    }
    
    /**
     * Delete a Inbound transfer info with the given rowId.
     */
    public boolean deleteStatusInfo(long rowId) {
        // Matches the status table's _id, not the inbound ID, and file rows for that transfer stay
        // in place. Returns true only when at least one row was removed.
        return mDb.delete(DATABASE_TABLE_1, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Delete a received file info with the given rowId.
     */
    public boolean deleteReceivedFileInfo(long rowId) {
        // The rowId here is the file table's own _id, so this removes one file entry, not a whole
        // transfer.
        return mDb.delete(DATABASE_TABLE_2, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Clear all DB.
     */
    public void clearDbTable() {
        // Same drop-and-recreate as onUpgrade, run directly on the open handle, so the tables are
        // emptied without changing the version.
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
        
        mDb.execSQL(DATABASE_CREATE_1);
        mDb.execSQL(DATABASE_CREATE_2);
    }
    
    /**
     * Return a cursor over the list of Inbound transfer info in the DB table one.
     * Return a cursor positioned at the item that matches 'inboundID'.
     */
    public Cursor queryStatusInfo(int inboundID) {
        // If inbound ID 7 has two status rows, the cursor holds both and starts on the first. With
        // no match, moveToFirst returns false and that result is ignored, so callers must check
        // the count before reading columns.
        Cursor cursor = mDb.query(DATABASE_TABLE_1, null, KEY_INBOUND_ID + "=" + inboundID, 
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    /**
     * Return a cursor over the list of received file info in the DB table two.
     * Return a cursor positioned at the first item that matches 'inboundID'.
     */
    public Cursor queryReceivedFileInfo(int inboundID) {
        // If transfer 7 received three files, the cursor holds three rows and starts on the first;
        // callers step with moveToNext to read the rest.
        Cursor cursor = mDb.query(DATABASE_TABLE_2, null, KEY_INBOUND_ID + "=" + inboundID, 
                null, null, null, null);
        
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }    
}
