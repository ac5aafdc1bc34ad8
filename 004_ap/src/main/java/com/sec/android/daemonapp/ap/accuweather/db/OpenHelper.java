/*
 * Opens the "WeatherClock" database at version 20 and seeds it when it is first created. Inside
 * one transaction, onCreate builds the one-column settings table and picks a temperature unit from
 * the sales code property and a resource flag. It saves that unit through Util only when the
 * system setting is still unset. It then picks an auto-refresh index, stores it through Util and
 * inserts it as the table's only row. Any exception is logged and the transaction ends unmarked,
 * so the SQL changes roll back.
 */
package com.sec.android.daemonapp.ap.accuweather.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sec.android.daemonapp.ap.accuweather.R;
import com.sec.android.daemonapp.ap.common.Constants;
import com.sec.android.daemonapp.ap.common.Util;
import com.sec.android.daemonapp.ap.slog.SLog;

public class OpenHelper extends SQLiteOpenHelper {

	private Context context;
	/**
	 * DBHelper queries and updates the table through this field.
	 */
	public final String WEATHER_SETTING_INFO_TABLE = "MY_WEATHER_SETTING_INFO";
	public final String CREATE_SETTING_INFO_TABLE =
		"create table " + WEATHER_SETTING_INFO_TABLE + "(" +
		"AUTO_REFRESH_TIME" + " integer" +
		");";

	public OpenHelper(Context context) {

		super(context, "WeatherClock" , null, 20);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		SLog.d("", "db helper on create");	
		
		if (db != null) {
			db.beginTransaction(); 
						
			try {
				SLog.d("SQL excuted...", "DB------>onCreate()");
				db.execSQL(CREATE_SETTING_INFO_TABLE);
				
				
				// Falls back to the ril property when the csc property gives null or an empty
				// string.
				String SALES_CODE = SystemProperties.get("ro.csc.sales_code");
				if (SALES_CODE == null || "".equals(SALES_CODE)) {
					SALES_CODE = SystemProperties.get("ril.sales_code");
				}
				boolean isUSvender = false;
				// Any of these six sales codes forces Fahrenheit, whatever the resource flag says.
				if("ATT".equals(SALES_CODE) || "VZW".equals(SALES_CODE) || "SPR".equals(SALES_CODE) 
						|| "TMB".equals(SALES_CODE) || "USC".equals(SALES_CODE) || "BST".equals(SALES_CODE)) {
					
					isUSvender = true;
				}
				final boolean USE_FAHRENHEIT;
				if(isUSvender || context.getResources().getBoolean(R.bool.cts_use_fahrenheit)) {
					USE_FAHRENHEIT = true;
				} else {
					USE_FAHRENHEIT = false;
				}
			  // 3 means the temperature scale has not been set yet
			  int daemoninit = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_temp_scale", 3);
			  SLog.d("", "Mu dm_init:"+daemoninit);
			  // A unit already chosen is left untouched; otherwise non-Fahrenheit devices get 1
			  // and all others get 0.
			  if(daemoninit == 3){
				   if(!USE_FAHRENHEIT && !context.getResources().getBoolean(R.bool.cts_use_fahrenheit)){
					   Util.setUnitSetting(context, 1);
				   } else {
					   Util.setUnitSetting(context, 0);
				   }
			  }
			  int tempScale = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_temp_scale");
			  SLog.d("", "=== Mu_TmpS:"+tempScale+", Mu_dm_int:"+daemoninit);
			  
			int AUTO_REFRESH_IDX = 0;
			if(Constants.USE_THREE_HOURS_AUTO_REFRESH || context.getResources().getBoolean(R.bool.cts_use_three_hours_auto_refresh)) {
				AUTO_REFRESH_IDX = 2;
			} 
			// This check runs after the three-hour one, so when both flags are set the six-hour
			// index 3 replaces 2.
			if(context.getResources().getBoolean(R.bool.cts_use_six_hours_auto_refresh)) {
				AUTO_REFRESH_IDX = 3;
			}
			// Index 0 schedules nothing; otherwise the index is saved and the last-refresh time is
			// set to what Util.getNextTime returns.
			if(AUTO_REFRESH_IDX != 0) {
				Util.setAutorefreshSetting(context, AUTO_REFRESH_IDX);
				long nextTime = Util.getNextTime(context,true,false);
				Util.setLastTime(context, nextTime);
			}
			// The row stores the chosen index (0, 2 or 3), which DBHelper.getAutoRefreshTime later
			// returns.
			db.execSQL("insert into " + WEATHER_SETTING_INFO_TABLE + " values (" + AUTO_REFRESH_IDX + ");");
			
			db.setTransactionSuccessful();
				Util.Debug("SQL excuted...create table " + WEATHER_SETTING_INFO_TABLE + "(" + 
						"AUTO_REFRESH_TIME" + " integer);");
			} catch (Exception ex) {
				Util.Debug("DbHelper.onCreate()" + ex.getMessage());
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
		
		db.beginTransaction();
		
		try {
			Util.Debug("SQL excuted...DROP TABLE IF EXISTS " + WEATHER_SETTING_INFO_TABLE);
		} catch (Exception ex) {
			Util.Debug("DbHelper.onUpgrade()" + ex.getMessage());
		} finally {
			db.endTransaction();
		}
	}
}
