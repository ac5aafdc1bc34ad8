/*
 * Keeps the auto-refresh value in the settings table that OpenHelper creates. Each public call
 * locks on the DBHelper class, opens the database through openDatabase, runs one query or update,
 * then closes it, so calls from all instances run one at a time. openDatabase turns SQLite open
 * failures into null, and callers then return 0.
 */
package com.sec.android.daemonapp.ap.accuweather.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import com.sec.android.daemonapp.ap.common.Util;
import com.sec.android.daemonapp.ap.slog.SLog;

import java.util.ArrayList;

public class DBHelper {

	private Context mContext;
	private OpenHelper mDbOpenHelper;
	private int mResultType = 0;
	private ArrayList<Thread> dbThreads = new ArrayList<Thread>();
	
	
	public DBHelper(Context ctx) {
		
		mContext = ctx;		
		mDbOpenHelper = new OpenHelper(ctx);	

	}
	
	
	/**
	 * Once the helper reference is null, no other method may be called on this instance.
	 */
	public void close() {
		mDbOpenHelper.close();
		mDbOpenHelper = null;
		mContext = null;
	}
	
	
	// SETTING INFO
	public int getAutoRefreshTime() {
		
		// Locking on the class rather than the instance serialises access across every DBHelper
		// that shares the same database file.
		synchronized (DBHelper.class) {
			
			int autoRefreshTime = 0;
			
			SQLiteDatabase db = openDatabase(false);
			if (db != null) {
				
				Cursor cur = db.query(mDbOpenHelper.WEATHER_SETTING_INFO_TABLE, new String[] { "AUTO_REFRESH_TIME" }, null, null, null, null, null);
				if(cur != null) {
					if(cur.moveToFirst()) {
						// Only the first row is read; with no row, or with no database, the result
						// stays 0.
						autoRefreshTime = cur.getInt(0);
					}
					cur.close();
				}
				db.close();
			}
			return autoRefreshTime;
		}
	}

	// Returns 1 on success, -1 on a storage failure, 0 if the database could not be opened
	public int updateAutoRefreshTime(int time) {

		SLog.d("", "UAR " + time);
		synchronized (DBHelper.class) {
			
			int result = 0;
			
			SQLiteDatabase db = openDatabase(true);
			
			if(db != null) {
				ContentValues values = new ContentValues();
				values.put("AUTO_REFRESH_TIME", time);
				
				try {
					// A null where clause updates every row; OpenHelper.onCreate seeds the table
					// with a single row.
					db.update(mDbOpenHelper.WEATHER_SETTING_INFO_TABLE, values, null, null); 
					result = 1;
				} catch (SQLiteFullException e1) {
					Util.Debug("///////////updateAutoRefreshTime/SQLiteFullException");			
					result = -1;
				} catch (SQLiteDiskIOException e2) {
					Util.Debug("///////////updateAutoRefreshTime/SQLiteDiskIOException");
					result = -1;
				}
				db.close();
			}
			return result;
		}	
	}

	
	  private SQLiteDatabase openDatabase(boolean bWriteable) {

		SQLiteDatabase db = null;
		mResultType = 0;
		
		// Catch order matters: the full and disk I/O exceptions are subclasses of SQLiteException,
		// so they must come before it, and each failure leaves db null.
		if (bWriteable) {
			try {
				db = mDbOpenHelper.getWritableDatabase();
			} catch (SQLiteFullException e1) {
				Util.Debug("///////////openDatabase/SQLiteFullException");
				mResultType = -1;
			} catch (SQLiteDiskIOException e2) {
				Util.Debug("///////////openDatabase/SQLiteDiskIOException");
				mResultType = -1;
			} catch (SQLiteException e3) {
				Util.Debug("///////////openDatabase/SQLiteException");				
				mResultType = -1;
			}
		} else {
			try {
				db = mDbOpenHelper.getReadableDatabase();
			} catch (SQLiteFullException e1) {
				Util.Debug("///////////openDatabase/SQLiteFullException");
				mResultType = -1;
			} catch (SQLiteDiskIOException e2) {
				Util.Debug("///////////openDatabase/SQLiteDiskIOException");
				mResultType = -1;
			} catch (SQLiteException e3) {
				Util.Debug("///////////openDatabase/SQLiteException");
				mResultType = -1;
			}
		}
		return db;
	}	
}
