/*
 * Reads and writes the weather widget's data through one content provider with three tables:
 * settings, the city list and per-location details. Each static method gets the ContentResolver
 * from the given Context, queries or updates one URI, and either maps the first row to model
 * objects or turns the update count into 1 or -1. A null context is logged and yields a default
 * such as 0, null, an empty list or a message with what 0. Detail writes first run
 * applySummerTime, which reads the city's SUMMER_TIME flag from the list table and may move
 * today's date forward one hour, and then flatten the model with buildDetailWeatherContentValues.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.WeatherClockEvent;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.Util;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.CityListItem;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.DetailWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.SettingsInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.TodayWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DBHelper {

	/**
	 * All three URIs share one authority; settings is read only through the first row of each
	 * query, the list table holds one row per city, and details rows are picked with the
	 * "Location=?" selection.
	 */
	public final static Uri ACCU_SETTING_URI = Uri.parse("content://com.sec.android.widgetapp.ap.hero.accuweather/settings");
	public final static Uri ACCU_LIST_URI = Uri.parse("content://com.sec.android.widgetapp.ap.hero.accuweather/list");
	public final static Uri ACCU_DETAILS_URI = Uri.parse("content://com.sec.android.widgetapp.ap.hero.accuweather/details");

	/**
	 * Column names queried by getDetailWeatherInfo, which looks every column up by name, so their
	 * order here is free; a column read there but left out here would make getColumnIndex return
	 * -1.
	 */
	public static String[] sDetailProjection = new String[] {
			"LOCATION", 
			"TEMP_SCALE", 
			"TODAY_DATE",
			"TODAY_TEMP",
			"TODAY_HIGH_TEMP",
			"TODAY_LOW_TEMP",
			"TODAY_ICON_NUM",
			"TODAY_WIND_DIRECTION",
			"TODAY_WIND_SPEED",
			"TODAY_WEATHER_TEXT",
			"TODAY_WEATHER_URL",
			"TIMEZONE",
			"TODAY_SUNRISE_TIME",
			"TODAY_SUNSET_TIME",
			"ONEDAY_HIGH_TEMP",
			"ONEDAY_LOW_TEMP",
			"ONEDAY_ICON_NUM",
			"ONEDAY_URL",
			"TWODAY_HIGH_TEMP",
			"TWODAY_LOW_TEMP",
			"TWODAY_ICON_NUM",
			"TWODAY_URL",
			"THREEDAY_HIGH_TEMP",
			"THREEDAY_LOW_TEMP",
			"THREEDAY_ICON_NUM",
			"THREEDAY_URL",
			"FOURDAY_HIGH_TEMP",
			"FOURDAY_LOW_TEMP",
			"FOURDAY_ICON_NUM",
			"FOURDAY_URL",
			"FIVEDAY_HIGH_TEMP",
			"FIVEDAY_LOW_TEMP",
			"FIVEDAY_ICON_NUM",
			"FIVEDAY_URL",
			"SIXDAY_HIGH_TEMP",
			"SIXDAY_LOW_TEMP",
			"SIXDAY_ICON_NUM",
			"SIXDAY_URL",
			"UPDATE_DATE"
	};

	/**
	 * Flattens today's info and six forecasts into one details row; LOCATION is not put because
	 * updateDetailInfo selects the row with its where clause, and forecast entries at indices 0
	 * through 5 are expected.
	 */
	private static ContentValues buildDetailWeatherContentValues(Context context, DetailWeatherInfo detailWeatherInfo) {

		ContentValues contentValues = new ContentValues();
		TodayWeatherInfo todayWeatherInfo = detailWeatherInfo.getTodayWeatherInfo();
		
		contentValues.put("TIMEZONE", todayWeatherInfo.getTimeZone());
		contentValues.put("TEMP_SCALE", todayWeatherInfo.getTempScale());	
		contentValues.put("TODAY_DATE", todayWeatherInfo.getDate());
		contentValues.put("TODAY_TEMP", todayWeatherInfo.getCurrentTemp());
		contentValues.put("TODAY_HIGH_TEMP", todayWeatherInfo.getHighTemp());
		contentValues.put("TODAY_LOW_TEMP", todayWeatherInfo.getLowTemp());
		contentValues.put("TODAY_ICON_NUM", todayWeatherInfo.getIconNum());
		contentValues.put("UPDATE_DATE", todayWeatherInfo.getUpdateDate());
		// The stored weather text is derived from the icon number through Util.getWeatherText
		// rather than taken from the model, so the text column always follows the icon column.
		contentValues.put("TODAY_WEATHER_TEXT", Util.getWeatherText(context, todayWeatherInfo.getIconNum()));
		contentValues.put("TODAY_WEATHER_URL", todayWeatherInfo.getUrl());
		contentValues.put("TODAY_SUNRISE_TIME", todayWeatherInfo.getSunRiseTime());
		contentValues.put("TODAY_SUNSET_TIME", todayWeatherInfo.getSunSetTime());

		// Forecast index 0 goes to the ONEDAY columns and index 5 to SIXDAY; getDetailWeatherInfo
		// adds them back in the same order, so each index survives a write and read.
		GeneralWeatherInfo oneDay = detailWeatherInfo.getForecastInfo(0);
		contentValues.put("ONEDAY_HIGH_TEMP", oneDay.getHighTemp());
		contentValues.put("ONEDAY_LOW_TEMP", oneDay.getLowTemp());
		contentValues.put("ONEDAY_ICON_NUM", oneDay.getIconNum());
		contentValues.put("ONEDAY_URL", oneDay.getUrl());

		GeneralWeatherInfo twoDay = detailWeatherInfo.getForecastInfo(1);
		contentValues.put("TWODAY_HIGH_TEMP", twoDay.getHighTemp());
		contentValues.put("TWODAY_LOW_TEMP", twoDay.getLowTemp());
		contentValues.put("TWODAY_ICON_NUM", twoDay.getIconNum());
		contentValues.put("TWODAY_URL", twoDay.getUrl());

		GeneralWeatherInfo threeDay = detailWeatherInfo.getForecastInfo(2);
		contentValues.put("THREEDAY_HIGH_TEMP", threeDay.getHighTemp());
		contentValues.put("THREEDAY_LOW_TEMP", threeDay.getLowTemp());
		contentValues.put("THREEDAY_ICON_NUM", threeDay.getIconNum());
		contentValues.put("THREEDAY_URL", threeDay.getUrl());

		GeneralWeatherInfo fourDay = detailWeatherInfo.getForecastInfo(3);
		contentValues.put("FOURDAY_HIGH_TEMP", fourDay.getHighTemp());
		contentValues.put("FOURDAY_LOW_TEMP", fourDay.getLowTemp());
		contentValues.put("FOURDAY_ICON_NUM", fourDay.getIconNum());
		contentValues.put("FOURDAY_URL", fourDay.getUrl());

		GeneralWeatherInfo fiveDay = detailWeatherInfo.getForecastInfo(4);
		contentValues.put("FIVEDAY_HIGH_TEMP", fiveDay.getHighTemp());
		contentValues.put("FIVEDAY_LOW_TEMP", fiveDay.getLowTemp());
		contentValues.put("FIVEDAY_ICON_NUM", fiveDay.getIconNum());
		contentValues.put("FIVEDAY_URL", fiveDay.getUrl());

		GeneralWeatherInfo sixDay = detailWeatherInfo.getForecastInfo(5);
		contentValues.put("SIXDAY_HIGH_TEMP", sixDay.getHighTemp());
		contentValues.put("SIXDAY_LOW_TEMP", sixDay.getLowTemp());
		contentValues.put("SIXDAY_ICON_NUM", sixDay.getIconNum());
		contentValues.put("SIXDAY_URL", sixDay.getUrl());

		return contentValues;
	}

	/**
	 * Returns every registered city, never null; a null context, null resolver or null cursor
	 * gives an empty list.
	 */
	public static ArrayList<CityListItem> getAllCityList(Context context) {
		ArrayList<CityListItem> list = new ArrayList<CityListItem>();

		if (context == null) {
			SLog.e("", "gACL: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();
			CityListItem cityListItem;

			if (contentResolver != null) {
				Cursor cursor = contentResolver.query(
						ACCU_LIST_URI, new String[] { "NAME", "STATE",
								"LOCATION", "MAIN_DISPLAY",
								"SUMMER_TIME", "LATITUDE",
								"LONGITUDE", "PROVIDER", "REAL_LOCATION"
								}, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {

							// Columns are read by position 0 to 8, so the projection above and
							// this constructor's argument order must stay in step; MAIN_DISPLAY
							// becomes true only for the value 1.
							cityListItem = new CityListItem(
									cursor.getString(0), 
									cursor.getString(1),
									cursor.getString(2), 
									(cursor.getInt(3) == 1) ? true : false, 
									cursor.getString(4),
									cursor.getString(5), 
									cursor.getString(6), 
									cursor.getInt(7),
									cursor.getString(8));

							list.add(cityListItem);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}

			// move the current-location city to the front of the list
			if (list.size() > 1) {
				// Removing at i and inserting at 0 shifts the earlier items right by one, so the
				// next unvisited item is at i+1 and none is skipped; for [A, B, current, C], i=2
				// gives [current, A, B, C] and i=3 then checks C.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getLocation().equals("cityId:current")) {
						cityListItem = list.get(i);
						list.remove(i);
						list.add(0, cityListItem);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns the first settings row's AUTO_REFRESH_TIME, or 0 when there is no context, resolver
	 * or row, so a stored 0 and a failed read look alike.
	 */
	public static int getAutoRefreshTime(Context context) {
		int autoRefreshTime = 0;

		if (context == null) {
			SLog.e("", "gART: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				Cursor cursor = contentResolver.query(
						ACCU_SETTING_URI, new String[] { "AUTO_REFRESH_TIME" }, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst())
						autoRefreshTime = cursor.getInt(0);

					cursor.close();
				}
			}
		}
		return autoRefreshTime;
	}

	/**
	 * Reports its result through the handler instead of a return value: what is 1 whenever a
	 * resolver was available, even if no details row matched, in which case "today" is null; what
	 * is 0 with an empty bundle when context or resolver is missing, and a null handler means
	 * nothing is sent.
	 */
	public static void getDetailDataForMain(Context context, String location, Handler handler) {
		boolean isSuccessfulGetData = false;

		int scale = 0;
		TodayWeatherInfo todayWeatherInfo = null;

		if (context == null) {
			SLog.e("", "gDDFM: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				// String.valueOf turns a null location into the text "null", so the selection then
				// matches only a row stored with that text.
				String where = "Location=?";
				Cursor cursor = contentResolver.query(ACCU_DETAILS_URI,
						new String[] { 
						"TEMP_SCALE",
						"TODAY_TEMP", 
						"TODAY_HIGH_TEMP", 
						"TODAY_LOW_TEMP",
						"TODAY_ICON_NUM",
						"TODAY_WEATHER_TEXT",
						"UPDATE_DATE",
						"TODAY_SUNRISE_TIME", 
						"TODAY_SUNSET_TIME", 
						"TIMEZONE" }, where, new String[] { String.valueOf(location) }, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						todayWeatherInfo = new TodayWeatherInfo();

						// Columns are looked up by name, so the projection above may be reordered
						// without touching these reads.
						todayWeatherInfo.setTempScale(
								cursor.getInt(cursor.getColumnIndex("TEMP_SCALE")));
						todayWeatherInfo.setCurrentTemp(
								cursor.getFloat(cursor.getColumnIndex("TODAY_TEMP")));
						todayWeatherInfo.setHighTemp(
								cursor.getFloat(cursor.getColumnIndex("TODAY_HIGH_TEMP")));
						todayWeatherInfo.setLowTemp(
								cursor.getFloat(cursor.getColumnIndex("TODAY_LOW_TEMP")));
						todayWeatherInfo.setIconNum(
								cursor.getInt(cursor.getColumnIndex("TODAY_ICON_NUM")));
						todayWeatherInfo.setWeatherText(
								cursor.getString(cursor.getColumnIndex("TODAY_WEATHER_TEXT")));
						todayWeatherInfo.setUpdateDate(
								cursor.getString(cursor.getColumnIndex("UPDATE_DATE")));
						todayWeatherInfo.setSunRiseTime(
								cursor.getString(cursor.getColumnIndex("TODAY_SUNRISE_TIME")));
						todayWeatherInfo.setSunSetTime(
								cursor.getString(cursor.getColumnIndex("TODAY_SUNSET_TIME")));
						todayWeatherInfo.setTimeZone(
								cursor.getString(cursor.getColumnIndex("TIMEZONE")));
					}
					cursor.close();
				}
			
				// The details cursor is already closed, so the variable is reused for the settings
				// query; the bundle's "tempscale" comes from settings, while today's info keeps
				// the details row's own TEMP_SCALE.
				cursor = contentResolver.query(ACCU_SETTING_URI,
						new String[] { "TEMP_SCALE" }, null , null, null);
			
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						scale = cursor.getInt(0);
					}
					cursor.close();
				}

				// Set once the resolver exists, regardless of whether either query returned a row.
				isSuccessfulGetData = true;
			}
		}
		
		Message message = new Message();
		if(isSuccessfulGetData)
			message.what = 1;
		else 
			message.what = 0;
		
		Bundle bundle = new Bundle();
		if(message.what == 1) {
			bundle.putParcelable("today", todayWeatherInfo);
			bundle.putInt("tempscale", scale);
		}
		message.setData(bundle);
		
		if(handler != null)
			handler.sendMessage(message);
		
	}	
	
	/**
	 * Returns null only for a null context; with no resolver or no matching row it returns an
	 * empty DetailWeatherInfo, so callers must check its contents rather than null.
	 */
	public static DetailWeatherInfo getDetailWeatherInfo(Context context, String location) {

		DetailWeatherInfo detailWeatherInfo = null;

		if (context == null) {
			SLog.e("", "gDWI: context is null");
		} else {
			detailWeatherInfo = new DetailWeatherInfo();
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				String where = "Location=?";
				Cursor cursor = contentResolver.query(ACCU_DETAILS_URI,
						sDetailProjection, where, new String[] { String.valueOf(location) }, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						detailWeatherInfo = new DetailWeatherInfo();
						
						// Read once and passed to today's info and every forecast, so all seven
						// share the details row's scale.
						int scale 	= cursor.getInt(cursor.getColumnIndex("TEMP_SCALE"));
						
						TodayWeatherInfo todayWeatherInfo = new TodayWeatherInfo();
						
						// store detail info.
						todayWeatherInfo.setTempScale(scale);
						todayWeatherInfo.setDate(
								cursor.getString(cursor.getColumnIndex("TODAY_DATE")));
						todayWeatherInfo.setCurrentTemp(
								cursor.getFloat(cursor.getColumnIndex("TODAY_TEMP")));
						todayWeatherInfo.setHighTemp(
								cursor.getFloat(cursor.getColumnIndex("TODAY_HIGH_TEMP")));
						todayWeatherInfo.setLowTemp(
								cursor.getFloat(cursor.getColumnIndex("TODAY_LOW_TEMP")));
						todayWeatherInfo.setIconNum(
								cursor.getInt(cursor.getColumnIndex("TODAY_ICON_NUM")));
						todayWeatherInfo.setWeatherText(
								cursor.getString(cursor.getColumnIndex("TODAY_WEATHER_TEXT")));
						todayWeatherInfo.setUrl(
								cursor.getString(cursor.getColumnIndex("TODAY_WEATHER_URL")));
						todayWeatherInfo.setUpdateDate(
								cursor.getString(cursor.getColumnIndex("UPDATE_DATE")));
						todayWeatherInfo.setTimeZone(
								cursor.getString(cursor.getColumnIndex("TIMEZONE")));
						todayWeatherInfo.setSunRiseTime(
								cursor.getString(cursor.getColumnIndex("TODAY_SUNRISE_TIME")));
						todayWeatherInfo.setSunSetTime(
								cursor.getString(cursor.getColumnIndex("TODAY_SUNSET_TIME")));
						detailWeatherInfo.setTodayWeatherInfo(todayWeatherInfo);

						// store forecast info.
						detailWeatherInfo.addForecastInfo(new GeneralWeatherInfo(
								scale,
								cursor.getFloat(cursor.getColumnIndex("ONEDAY_HIGH_TEMP")),
								cursor.getFloat(cursor.getColumnIndex("ONEDAY_LOW_TEMP")),
								cursor.getInt(cursor.getColumnIndex("ONEDAY_ICON_NUM")),
								cursor.getString(cursor.getColumnIndex("ONEDAY_URL"))));

						detailWeatherInfo.addForecastInfo(new GeneralWeatherInfo(
								scale,
								cursor.getFloat(cursor.getColumnIndex("TWODAY_HIGH_TEMP")),
								cursor.getFloat(cursor.getColumnIndex("TWODAY_LOW_TEMP")),
								cursor.getInt(cursor.getColumnIndex("TWODAY_ICON_NUM")),
								cursor.getString(cursor.getColumnIndex("TWODAY_URL"))));

						detailWeatherInfo.addForecastInfo(new GeneralWeatherInfo(
								scale,
								cursor.getFloat(cursor.getColumnIndex("THREEDAY_HIGH_TEMP")),
								cursor.getFloat(cursor.getColumnIndex("THREEDAY_LOW_TEMP")),
								cursor.getInt(cursor.getColumnIndex("THREEDAY_ICON_NUM")),
								cursor.getString(cursor.getColumnIndex("THREEDAY_URL"))));

						detailWeatherInfo.addForecastInfo(new GeneralWeatherInfo(
								scale,
								cursor.getFloat(cursor.getColumnIndex("FOURDAY_HIGH_TEMP")),
								cursor.getFloat(cursor.getColumnIndex("FOURDAY_LOW_TEMP")),
								cursor.getInt(cursor.getColumnIndex("FOURDAY_ICON_NUM")),
								cursor.getString(cursor.getColumnIndex("FOURDAY_URL"))));

						detailWeatherInfo.addForecastInfo(new GeneralWeatherInfo(
								scale,
								cursor.getFloat(cursor.getColumnIndex("FIVEDAY_HIGH_TEMP")),
								cursor.getFloat(cursor.getColumnIndex("FIVEDAY_LOW_TEMP")),
								cursor.getInt(cursor.getColumnIndex("FIVEDAY_ICON_NUM")),
								cursor.getString(cursor.getColumnIndex("FIVEDAY_URL"))));

						detailWeatherInfo.addForecastInfo(new GeneralWeatherInfo(
								scale,
								cursor.getFloat(cursor.getColumnIndex("SIXDAY_HIGH_TEMP")),
								cursor.getFloat(cursor.getColumnIndex("SIXDAY_LOW_TEMP")),
								cursor.getInt(cursor.getColumnIndex("SIXDAY_ICON_NUM")),
								cursor.getString(cursor.getColumnIndex("SIXDAY_URL"))));


					}
					cursor.close();
				}
			}
		}

		return detailWeatherInfo;
	}

	/**
	 * Returns null when the context or resolver is missing; otherwise returns the event, which
	 * keeps its constructor state if the settings table has no row.
	 */
	public static WeatherClockEvent getEventInfo(Context context) {

		WeatherClockEvent weatherClockEvent = null;
		Cursor cursor = null;

		WeatherClockEvent event = new WeatherClockEvent();

		if (context == null) {
			SLog.e("", "gEI : context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				cursor = contentResolver.query(ACCU_SETTING_URI, 
						new String[] { "EVENT_TYPE",
						"EVENT_DATE", 
						"EVENT_INIT",
						"EVENT_CONTACT_ID" }, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						event.setType(cursor.getInt(0));
						event.setDate(cursor.getLong(1));
						// EVENT_INIT counts as true only for 1, the value updateEventInfo writes
						// for a true init flag.
						event.buildEventInfo(cursor.getInt(2) == 1, null, 0, cursor.getLong(3));
					}
					cursor.close();
				}
				weatherClockEvent = event;
			} else {
				SLog.e("", "gEI : cp is null");
			}
		}
		return weatherClockEvent;
	}

	/**
	 * Returns the LOCATION of the first list row with MAIN_DISPLAY=1, or null when no row is
	 * flagged; if several are flagged, the provider's row order decides.
	 */
	public static String getMainDefaultLocation(Context context) {
		String returnLocation = null;

		if (context == null) {
			SLog.e("", "gMDL: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				Cursor cursor = contentResolver.query(
						ACCU_LIST_URI, new String[] { "LOCATION" },
						"MAIN_DISPLAY=1", null, null);

				if (cursor != null) {
					if (cursor.moveToFirst())
						returnLocation = cursor.getString(0);

					cursor.close();
				}
			}
		}

		return returnLocation;
	}

	/**
	 * Returns the first settings row's AUTO_REF_NEXT_TIME as written by updateNextTime, or 0 when
	 * it cannot be read.
	 */
	public static long getNextRefreshTime(Context context) {
		long nextRefreshTime = 0;

		if (context == null) {
			SLog.e("", "gNRT: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				Cursor cursor = contentResolver.query(
						ACCU_SETTING_URI, new String[] { "AUTO_REF_NEXT_TIME" }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						nextRefreshTime = cursor.getLong(0);
					cursor.close();
				}
			}
		}
		return nextRefreshTime;
	}

	/**
	 * Returns -1 when the context or resolver is missing, 0 for a null or empty cursor, and
	 * otherwise the number of list rows.
	 */
	public static int getRegisteredCityCount(Context context) {
		int returnValue = 0;

		if (context == null) {
			SLog.e("", "gRCC: context is null");
			returnValue = -1;
		} else {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver != null) {
				Cursor cursor = contentResolver.query(
						ACCU_LIST_URI, new String[] { "LOCATION" }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						returnValue = cursor.getCount();
					cursor.close();
				}
			} else {
				returnValue = -1;
			}
		}
		return returnValue;
	}	

	/**
	 * Returns null unless the settings table has a row; only the first row is used.
	 */
	public static SettingsInfo getSettings(Context context) {
		SettingsInfo settings = null;
		Cursor cursor = null;
		int checkCurLocation = 0;

		if (context == null) {
			SLog.e("", "gS: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver != null) {
				cursor = contentResolver.query(
						ACCU_SETTING_URI, new String[] { 
						"TEMP_SCALE",
						"AUTO_REFRESH_TIME", 
						"ENABLE_CURRENT_LOCATION", 
						"AUTO_SCROLL",
						"ENABLE_NEW_YEAR", 
						"ENABLE_MY_BIRTHDAY",
						"ENABLE_CONTACTS_BIRTHDAY", 
						"AUTO_REF_NEXT_TIME",
						"NEED_LOCATION", 
						"LAST_SEL_LOCATION", 
						"CHECK_CURRENT_CITY_LOCATION" }, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						try {
							// Read as a string and parsed, so a null or non-numeric value throws,
							// is printed and leaves checkCurLocation at 0 while the rest of the
							// settings still load.
							checkCurLocation = Integer.parseInt(cursor.getString(
											cursor.getColumnIndex("CHECK_CURRENT_CITY_LOCATION")));

						} catch (Exception e) {
							e.printStackTrace();
						}

						// NEED_LOCATION comes before AUTO_REF_NEXT_TIME here, unlike in the
						// projection; the projection order is free, but this argument order must
						// match the SettingsInfo constructor.
						settings = new SettingsInfo(
								cursor.getInt(cursor.getColumnIndex("TEMP_SCALE")),
								cursor.getInt(cursor.getColumnIndex("AUTO_REFRESH_TIME")),
								cursor.getInt(cursor.getColumnIndex("ENABLE_CURRENT_LOCATION")),
								cursor.getInt(cursor.getColumnIndex("AUTO_SCROLL")),
								cursor.getInt(cursor.getColumnIndex("ENABLE_NEW_YEAR")),
								cursor.getInt(cursor.getColumnIndex("ENABLE_MY_BIRTHDAY")),
								cursor.getInt(cursor.getColumnIndex("ENABLE_CONTACTS_BIRTHDAY")),
								cursor.getInt(cursor.getColumnIndex("NEED_LOCATION")),
								cursor.getLong(cursor.getColumnIndex("AUTO_REF_NEXT_TIME")),
								cursor.getString(cursor.getColumnIndex("LAST_SEL_LOCATION")),
								checkCurLocation);
					}
					cursor.close();
				}
			}
		}
		return settings;
	}

	/**
	 * Returns the first settings row's TEMP_SCALE, or 0 when it cannot be read; updateTempScale
	 * writes this value.
	 */
	public static int getTempScaleSetting(Context context) {
		int tempScaleSetting = 0;

		if (context == null) {
			SLog.e("", "gTSS: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				Cursor cursor = contentResolver.query(
						ACCU_SETTING_URI, new String[] { "TEMP_SCALE" }, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst())
						tempScaleSetting = cursor.getInt(0);

					cursor.close();
				}
			}
		}

		return tempScaleSetting;
	}

	/**
	 * True only when the list row for this location has SUMMER_TIME equal to 1; a missing row,
	 * context or resolver gives false.
	 */
	private static boolean isSummerTime(Context context, String location) {

		boolean result = false;

		if (context == null) {
			SLog.e("", "iST: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				String where = "Location=?";
				Cursor cursor = contentResolver.query(
						ACCU_LIST_URI, new String[] { "SUMMER_TIME" }, where,
						new String[] { String.valueOf(location) }, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						if (cursor.getInt(0) == 1)
							result = true;
					}
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 without a context or resolver, 1 when at least one row changed and -1 when none
	 * did; the null selection updates every settings row.
	 */
	public static int updateAutoRefreshTime(Context context, int time) {

		SLog.d("", "ud AF " + time);

		int result = 0;

		if (context == null) {
			SLog.e("", "uART: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver != null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("AUTO_REFRESH_TIME", time);
				result = contentResolver.update(ACCU_SETTING_URI,
						contentValues, null, null);
				if (result > 0)
					result = 1;
				else
					result = -1;
			}
		}

		return result;

	}

	// return value 1 means success, 0 means no context or CP, -1 means nothing was updated
	public static int updateDetailInfo(Context context,	String location, DetailWeatherInfo detailWeatherInfo) {
		int result = 0;

		if (context == null) {
			SLog.e("", "uDI: context is null");
		} else {			
			ContentResolver contentResolver = context.getContentResolver();
			// Runs before the resolver check and before the values are built, so the shifted date
			// is the one written; it changes the caller's object in place, so the caller keeps the
			// shifted date after return.
			applySummerTime(context, location, detailWeatherInfo);

			if (contentResolver != null) {

				ContentValues contentValues = buildDetailWeatherContentValues(context, detailWeatherInfo);
				String where = "Location=?";
				// Only updates, never inserts: a location with no details row matches 0 rows and
				// the method returns -1.
				result = contentResolver.update(ACCU_DETAILS_URI, contentValues, where,
						new String[] { String.valueOf(location) });
				if (result > 0)
					result = 1;
				else
					result = -1;
			}
		}

		return result;
	}

	/**
	 * Returns 0 for a null context or null event; otherwise 1 or -1 by whether updateSettingTable
	 * changed any row, and a missing resolver also ends as -1 because that helper returns 0.
	 */
	public static int updateEventInfo(Context context, WeatherClockEvent event) {
		int result = 0;
		ContentValues cv = null;

		if (context == null) {
			SLog.e("", "uEI : context is null");
		} else {
			if (event == null) {
				SLog.e("", "uEI : e is null");
			} else {
				SLog.d("", "uEI : type = " + event.getType() + ", d = " + event.getDate() + ", init = " + event.getInit() + ", id = " + event.getContactId());

				cv = new ContentValues();
				cv.put("EVENT_TYPE", event.getType());
				// The date is stored as the decimal text of the long, which getEventInfo reads
				// back with getLong.
				cv.put("EVENT_DATE", String.valueOf(event.getDate()));
				int temp = 0;
				if (event.getInit())
					temp = 1;
				// The boolean is stored as 1 or 0 because getEventInfo treats only 1 as true.
				cv.put("EVENT_INIT", temp);
				cv.put("EVENT_CONTACT_ID", event.getContactId());

				result = updateSettingTable(context, cv);

				if (result > 0)
					result = 1;
				else
					result = -1;
			}
		}

		return result;
	}

	/**
	 * Has no null check of its own and relies on updateSettingTable, so unlike the other updaters
	 * a null context returns -1 instead of 0.
	 */
	public static int updateLastSelectedLocation(Context context, String location) {
		int result = -1;

		SLog.d("", "ud lsl " + location);
		ContentValues cv = new ContentValues();
		cv.put("LAST_SEL_LOCATION", location);
		result = updateSettingTable(context, cv);

		if (result > 0)
			result = 1;
		else
			result = -1;

		return result;
	}

	/**
	 * Writes AUTO_REF_NEXT_TIME to every settings row; getNextRefreshTime and getSettings read it
	 * back, and the return follows the same 0, 1 or -1 rule as updateAutoRefreshTime.
	 */
	public static int updateNextTime(Context context, long time) {

		SLog.d("", "ud NT" + time);

		int result = 0;

		if (context == null) {
			SLog.e("", "uNT: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver != null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("AUTO_REF_NEXT_TIME", time);
				result = contentResolver.update(ACCU_SETTING_URI,
						contentValues, null, null);
				if (result > 0)
					result = 1;
				else
					result = -1;
			}
		}

		return result;

	}

	// returns the number of updated rows; 0 when there is no context or CP
	private static int updateSettingTable(Context context, ContentValues cv) {

		ContentResolver contentResolver = null;
		int result = 0;

		if (context == null) {
			SLog.e("", "uST: context is null");
		} else {
			contentResolver = context.getContentResolver();

			if (contentResolver != null) {
				// A null selection updates every settings row; the raw count is returned so
				// callers can map it to 1 or -1 themselves.
				result = contentResolver.update(ACCU_SETTING_URI, cv, null, null);
			}
		}
		return result;
	}

	/**
	 * Changes only the settings TEMP_SCALE read by getTempScaleSetting, getSettings and the
	 * "tempscale" value of getDetailDataForMain; the TEMP_SCALE stored in each details row is left
	 * as it is.
	 */
	public static int updateTempScale(Context context, int tempScale) {

		SLog.d("", "ud TS" + tempScale);

		int result = 0;

		if (context == null) {
			SLog.e("", "uTS: context is null");
		} else {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver != null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("TEMP_SCALE", tempScale);
				result = contentResolver.update(ACCU_SETTING_URI,
						contentValues, null, null);
				if (result > 0)
					result = 1;
				else
					result = -1;
			}
		}

		return result;
	}

	/**
	 * When the city is flagged for summer time, moves today's date, held as epoch milliseconds in
	 * a string, one hour forward; for example "1000000" becomes "4600000", and a date that is not
	 * numeric makes Long.valueOf throw.
	 */
	private static void applySummerTime(Context context,
										String location,
			DetailWeatherInfo detailWeatherInfo) {

		Calendar calendar;

		if (isSummerTime(context, location)) {
			TodayWeatherInfo todayWeatherInfo = detailWeatherInfo
					.getTodayWeatherInfo();
			// The calendar uses the city's zone; Calendar.add on HOUR works on absolute time, so
			// the result is the input plus 3600000 ms in any zone.
			calendar = Calendar.getInstance(TimeZone
					.getTimeZone(todayWeatherInfo.getTimeZone()));
			calendar.setTimeInMillis(Long.valueOf(todayWeatherInfo.getDate()));
			calendar.add(Calendar.HOUR, 1);
			todayWeatherInfo.setDate(String.valueOf(calendar
					.getTimeInMillis()));
			calendar.setTimeInMillis(Long.valueOf(todayWeatherInfo.getDate()));
		}
	}
}
