/*
 * Receives the weather daemon's broadcasts and keeps all of its state in Settings.System keys
 * prefixed aw_daemon_service_key_. onReceive first reads the service status, app status bits,
 * location code, temperature scale and refresh interval. It then branches on the action to switch
 * the service on or off, copy weather data or settings pushed by a widget, convert stored
 * temperatures when the scale changes, and arm or cancel a repeating AUTOREFRESH alarm. Lookups go
 * through MyCurrentLocation and report back to getLocDataHandler, which stores fresh data and
 * calls sendPackages to notify every configured package.
 */
package com.sec.android.daemonapp.ap.accuweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sec.android.daemonapp.ap.accuweather.db.DBHelper;
import com.sec.android.daemonapp.ap.common.MyCurrentLocation;
import com.sec.android.daemonapp.ap.common.Util;
import com.sec.android.daemonapp.ap.info.CityInfo;
import com.sec.android.daemonapp.ap.info.DetailWeatherInfo;
import com.sec.android.daemonapp.ap.info.TodayWeatherInfo;
import com.sec.android.daemonapp.ap.slog.SLog;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * A new instance is made for each broadcast, so instance fields last only for one onReceive call
 * and the Handlers it posts to; only the static fields carry over between broadcasts.
 */
public class AccuWeatherDaemonService extends BroadcastReceiver {

	/**
	 * Rebuilt on each onReceive; getLocDataHandler uses it to reset the stored refresh interval on
	 * the first successful lookup.
	 */
	private DBHelper mDbHelper;

	/**
	 * Created when the receiver is constructed, so delayed work posted to it runs on the thread
	 * that built the receiver.
	 */
	private Handler handler = new Handler();
	/**
	 * Recreated per broadcast and used by getLocationInfo to start a lookup whose outcome is sent
	 * to getLocDataHandler.
	 */
	private MyCurrentLocation mcl;
	Context mCtx;
	
	/**
	 * Static, so it is shared across receiver instances; the shown code only ever clears it,
	 * whenever fresh weather data is stored.
	 */
	private static boolean AUTOREFRESH_AFTER_CONNECTED = false;
	
	/**
	 * Loaded lazily from the pakage_weather_date_sync array and then cached for the life of the
	 * process; CheckAppServiceStatus uses its length, so it must be loaded before that check runs.
	 */
	public static String[] sendPakageNames = null; 	

	/**
	 * Each action works from the settings snapshot taken at the top, so later comparisons such as
	 * "autoRefresh != new value" compare against the value before this broadcast. Any exception in
	 * any branch is caught and logged, and the broadcast is then dropped.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try{			
			SLog.d("","Act");
			mCtx = context;
			mcl =  new MyCurrentLocation(mCtx);
			String action = intent.getAction();
			SLog.d("","Act : "+action);
			SLog.setContext(mCtx);
			mDbHelper = new DBHelper(mCtx);
			
			// Filled here before any branch runs, which guarantees CheckAppServiceStatus sees a
			// non-null array.
			if(sendPakageNames == null){
				SLog.d("","Pakenull");			
				sendPakageNames	=  context.getResources().getStringArray(R.array.pakage_weather_date_sync);
			}
			
			// Defaults when a key is absent: service and app status 0 (off), temperature scale 1,
			// refresh interval 0 (off); locCode may be null.
			int appServiceStatus = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_app_service_status", 0);
			int serviceStatus = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_service_status", 0);
			String locCode = Settings.System.getString(context.getContentResolver(), "aw_daemon_service_key_loc_code");
			int tempScale = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_temp_scale", 1);
			int autoRefresh = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_autorefresh_interval", 0);
			SLog.d("","SerStus:" +serviceStatus +",ASerStus:"+appServiceStatus+",TmpS:"+tempScale+",AtRfr:"+autoRefresh);
			
			boolean isUSvender = false;
			boolean USE_FAHRENHEIT = false;
			// Falls back to ril.sales_code when ro.csc.sales_code is null or empty; a match
			// against any of the six listed codes sets isUSvender.
			String salesCode = SystemProperties.get("ro.csc.sales_code");
			if (salesCode == null || "".equals(salesCode)) {
				salesCode = SystemProperties.get("ril.sales_code");
			}
			if ("ATT".equals(salesCode) || "VZW".equals(salesCode) || "SPR".equals(salesCode)
					|| "TMB".equals(salesCode) || "USC".equals(salesCode) || "BST".equals(salesCode)) {
				isUSvender = true;
			}

			// Either a matching sales code or the cts_use_fahrenheit resource turns on the
			// Fahrenheit preference used when no unit has been stored yet.
			if (isUSvender || mCtx.getResources().getBoolean(R.bool.cts_use_fahrenheit)) {
				USE_FAHRENHEIT = true;
			}

			if ("com.sec.android.widgetapp.ap.accuweatherdaemon.action.CURRENT_LOCATION_WEATHER_DATA".equals(action)) {
				boolean sendWidgetUpdate =false;

				Bundle extra = intent.getExtras();

				SLog.d("","extra = "+extra);
				// A non-empty KEY_UPDATE_DAEMON_FROM_WIDGET extra marks the request as coming from
				// a widget; without extras sendWidgetUpdate stays false and mcl is not told.
				if(extra != null){				
					String widgetKey = extra.getString("KEY_UPDATE_DAEMON_FROM_WIDGET");			

					if(widgetKey != null && !"".equals(widgetKey)){
						sendWidgetUpdate = true;
					}else{
						sendWidgetUpdate = false;
					}
					
					mcl.setWidgetUpdateCheck(sendWidgetUpdate);
					
					SLog.d("", "mWdt = "+widgetKey+" sndWdtUpt  = "+sendWidgetUpdate);			
				}
				int daemoninit = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_temp_scale", 3); // If daemoninit = 3. The unit was not set.
				SLog.d("", "Loc_dm_init:"+daemoninit);
				// Only on first use: 0 is passed when Fahrenheit is preferred, 1 otherwise, so an
				// existing user choice is never overwritten.
				if(daemoninit == 3){
					if(USE_FAHRENHEIT || mCtx.getResources().getBoolean(R.bool.cts_use_fahrenheit)) {
						Util.setUnitSetting(mCtx, 0);
					} else {
						Util.setUnitSetting(mCtx, 1);
					}
				}
				int tempscaleafter = Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_temp_scale");
				SLog.d("", "=== Loc_TmpS:"+tempscaleafter+", Loc_dm_int:"+daemoninit);
				
				// The service is switched on in three cases: a widget request while already on;
				// off but at least one app bit set; or on with no location code yet and the app
				// bits grown since the stored backup. For example, status 0 with appServiceStatus
				// 2 and two packages passes the second test because bit 1 is set.
				if((sendWidgetUpdate && serviceStatus == 1)||
						serviceStatus == 0 && CheckAppServiceStatus(context, appServiceStatus)||
						serviceStatus == 1 && ("".equals(locCode) || locCode == null) &&
							CheckAppServiceStatusBackup(context, appServiceStatus)){

					Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_service_status", 1);
					serviceStatus = 1;
					// The lookup is started only with a network; the alarm is still set or
					// cancelled either way, so refreshing resumes later.
					if(Util.checkNetwork(context)){
						getLocationInfo();
					}
					SLog.d("","getDmCL");
					if(autoRefresh == 0){
						cancelAutoRefreshAlarm(context);
					}
					else{
						setAutoRefreshAlarm(context, autoRefresh);
					}

				}else if(serviceStatus == 1 && !CheckAppServiceStatus(context, appServiceStatus)){
					// On, but no app bit in range is set any more, so the service is stored as off
					// and its alarm stopped.
					Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_service_status", 0);
					cancelAutoRefreshAlarm(context);
					serviceStatus = 0;
				}
				else if(serviceStatus == 0){
					cancelAutoRefreshAlarm(context);
				}

				SLog.d("","SetservStus:" +serviceStatus +",AservStus:"+appServiceStatus);
			}
			else if ("com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_WIDGET".equals(action)) {
				// Copies the widget's current data into the settings keys, derives the weather
				// text from the icon number, then notifies the packages and logs the stored state.
				Bundle extra = intent.getExtras();
						
				if(extra != null){
					
					Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_current_temp", extra.getString("KEY_CURRENT_TEMP"));
					Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_high_temp", extra.getString("KEY_HIGH_TEMP"));
					Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_low_temp", extra.getString("KEY_LOW_TEMP"));
					Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_icon_num", extra.getInt("KEY_ICON_NUM"));
					Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_weather_text", Util.getWeatherText(context, extra.getInt("KEY_ICON_NUM")));
					Settings.System.putLong(context.getContentResolver(), "aw_daemon_service_key_updated_time", extra.getLong("KEY_UPDATE_TIME"));
					AUTOREFRESH_AFTER_CONNECTED = false;
					sendPackages(context);
					viewSystemDB(context);
				}
				else{
					SLog.d("","Bundate:Donothing.");
				}
			}
			else if("com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_SETTING_WITH_WIDGET".equals(action)){
				// Only keys actually present in the extras are written; absent ones keep their
				// stored values.
				Bundle extra = intent.getExtras();
				
				if(extra != null){
					DBHelper dbHelper		= new DBHelper(mCtx);
					if(extra.containsKey("SERVICE_STATUS")){
						Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_service_status", extra.getInt("SERVICE_STATUS"));
					}
					if(extra.containsKey("CITY_ID")){
						Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_loc_code", extra.getString("CITY_ID"));	
					}
					if(extra.containsKey("CITY")){
						Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_city_name", extra.getString("CITY"));
					}
					if(extra.containsKey("STATE")){
						Settings.System.putString(context.getContentResolver(), "aw_daemon_service_key_city_state", extra.getString("STATE"));
					}
					if(extra.containsKey("TEMPSCALE")){
						Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_temp_scale",extra.getInt("TEMPSCALE"));
						// Compared with the scale read at the top of onReceive, not the value just
						// written; on a change the three stored temperatures are rewritten from
						// the old scale to the new one. getFloat parses the stored strings and
						// yields 0.0 for a missing key.
						if(tempScale != extra.getInt("TEMPSCALE")){
							float currenttemp = Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp", 0.0F);
							float hightemp = Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp", 0.0F);
							float lowtemp = Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp", 0.0F);
							Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp", Util.convertTemp(tempScale, extra.getInt("TEMPSCALE"), currenttemp, false));
							Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp", Util.convertTemp(tempScale, extra.getInt("TEMPSCALE"), hightemp, false));
							Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp", Util.convertTemp(tempScale, extra.getInt("TEMPSCALE"), lowtemp, false));
						}
					}
					if(extra.containsKey("AUTOREFRESH")){
						Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_autorefresh_interval", extra.getInt("AUTOREFRESH"));	
						dbHelper.updateAutoRefreshTime(extra.getInt("AUTOREFRESH"));
						// The alarm is rebuilt only when the interval really changed; 0 cancels
						// it, any other value schedules it again from now.
						if(autoRefresh != extra.getInt("AUTOREFRESH")){
							SLog.d("", "Chnged AR_Itrval so ReSet...");
							if(extra.getInt("AUTOREFRESH") == 0){
								cancelAutoRefreshAlarm(context);
							}
							else{
								setAutoRefreshAlarm(context, extra.getInt("AUTOREFRESH"));
							}							
						}
					}
				}
				else{
					SLog.d("","Bun:Donothing.");
				}
			}
			else if ("com.sec.android.widgetapp.ap.accuweatherdaemon.action.CHANGE_SETTING".equals(action)){
				// Unlike the sync branch, this always converts when TEMPSCALE is present, reading
				// the scale fresh from settings instead of using the snapshot.
				Bundle extra = intent.getExtras();
				
				if(extra != null){
					DBHelper dbHelper		= new DBHelper(mCtx);
					if(extra.containsKey("TEMPSCALE")){
						int diffTempScale = extra.getInt("TEMPSCALE", 1);
						// The old scale is read before the new one is stored; writing TEMPSCALE
						// first would make the conversion below run from the new scale instead of
						// the old.
						int beforetempScale = Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_temp_scale", 1);
						
						float currentTemp = Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp", 0.0F);
						float highTemp = Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp", 0.0F);
						float lowTemp = Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp", 0.0F);
						
						SLog.d("", "\n before CT : "+Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp", 0.0F)
								+", HT : "+Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp", 0.0F)
								+", LT  : "+Settings.System.getFloat(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp", 0.0F)
								+", TS : "+Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_temp_scale", 1));						
						
						Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp", Util.convertTemp(beforetempScale, diffTempScale, currentTemp, false));
						Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp", Util.convertTemp(beforetempScale, diffTempScale, highTemp, false));
						Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp", Util.convertTemp(beforetempScale, diffTempScale, lowTemp, false));
						
						// The new scale is stored only after all three temperatures have been
						// rewritten.
						Settings.System.putInt(mCtx.getContentResolver(), "aw_daemon_service_key_temp_scale",extra.getInt("TEMPSCALE"));
						SLog.d("", "\n after CT : "+Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp") 
								+", HT : "+Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp")
								+", LT  : "+Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp")
								+", TS : "+Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_temp_scale", 1));
					}
					if(extra.containsKey("AUTOREFRESH")){
						// Same handling as in the sync branch: store the interval, update the
						// database, and reset the alarm only if the value differs from the
						// snapshot.
						Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_autorefresh_interval", extra.getInt("AUTOREFRESH"));	
						dbHelper.updateAutoRefreshTime(extra.getInt("AUTOREFRESH"));
						if(autoRefresh != extra.getInt("AUTOREFRESH")){
							SLog.d("", "Chnged AR_Itrval so ReSet...");
							if(extra.getInt("AUTOREFRESH") == 0){
								cancelAutoRefreshAlarm(context);
							}
							else{
								setAutoRefreshAlarm(context, extra.getInt("AUTOREFRESH"));
							}							
						}
					}
				}
			}
			else if ("com.sec.android.widgetapp.ap.accuweatherdaemon.action.AUTOREFRESH".equals(action)) {
				// Fired by the repeating alarm; when the service is off the alarm cancels itself,
				// otherwise a lookup runs if the network is up.
				SLog.d("","Act:"+intent.getAction());

				if (serviceStatus == 0 || (serviceStatus == 0 && ("".equals(locCode) || locCode == null))) {
					SLog.d("","valunavai");
					cancelAutoRefreshAlarm(context);
				} else if (Util.checkNetwork(context)) {
					getLocationInfo();
				}
			}
			else if (Intent.ACTION_TIME_CHANGED.equals(action) 
					|| Intent.ACTION_DATE_CHANGED.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

				// After a clock, date or zone change the elapsed time since the last update is
				// checked again, because the stored update time is wall-clock based.
				if (serviceStatus == 0 || (serviceStatus == 0 && ("".equals(locCode) || locCode == null))) {
					cancelAutoRefreshAlarm(context);
				} else if (isPassedTime(context)) {
					if (Util.checkNetwork(context) && handler != null) {
						// The lookup is posted 10000 ms (10 s) later rather than run at once.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								getLocationInfo();
							}
						}, 10000);
					}
					// Re-arms the repeating alarm so its first trigger is one interval from the
					// new current time.
					setAutoRefreshAlarm(context, autoRefresh);
				}
			}
		}
		catch (Exception e) {
			// Any failure in the branches above ends here, so a bad extra or a missing setting
			// only produces a log line.
			SLog.e("", "Error detected ! " + e.getMessage());
		}
	}
	/**
	 * Receives the outcome of performGetCurrentLocation; only what == 200 changes state, and every
	 * other code listed is just logged.
	 */
	Handler getLocDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			SLog.d("", "e TM get NLoc = " + System.currentTimeMillis());
			if (msg.what == 1011) {
				SLog.d("", "Datok");				
			} else if(msg.what == 1010) { /* Network ER Case */
				SLog.d("", "NERtoDm");				
			}  else if (msg.what == 202) {				
				SLog.d("", "CLERtoDm");				
			} else if (msg.what == 200) {				
				SLog.d("", "CLOK");
			
				long updatedTime = System.currentTimeMillis();
				CityInfo cityinfo = msg.getData().getParcelable("cityinfo");
				DetailWeatherInfo detailInfo = msg.getData().getParcelable("detailinfo");
				String xmlinfo = msg.getData().getString("cityxmlinfo");

				// Both parcelables must be present; otherwise nothing is written and the old data
				// stays in place.
				if (cityinfo != null && detailInfo != null) {
					String cityID = Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_loc_code");
					// On the first successful lookup (no stored location code) the refresh
					// interval is reset to 0 in both the database and settings.
					if(cityID == null || "".equals(cityID)){
						SLog.d("","============= >>>> first");
						mDbHelper.updateAutoRefreshTime(0);
						Settings.System.putInt(mCtx.getContentResolver(), "aw_daemon_service_key_autorefresh_interval", 0);	
					}
					// The location code is stored after the first-lookup check above, since
					// writing it earlier would hide that case.
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_loc_code",cityinfo.getLocation());
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_city_name",cityinfo.getCity());
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_city_state",cityinfo.getState());

					TodayWeatherInfo todayWeatherInfo = detailInfo.getTodayWeatherInfo();
					// Temperatures come from today's info and go through the one-argument
					// Util.convertTemp before being stored as strings.
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp",Util.convertTemp(todayWeatherInfo.getCurrentTemp()));
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp",Util.convertTemp(todayWeatherInfo.getHighTemp()));
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp",Util.convertTemp(todayWeatherInfo.getLowTemp()));
					SLog.d("", " Tp: "+Util.convertTemp(todayWeatherInfo.getCurrentTemp()));
					SLog.d("", " HTp: "+Util.convertTemp(todayWeatherInfo.getHighTemp()));
					SLog.d("", " aLTp): "+Util.convertTemp(todayWeatherInfo.getLowTemp()));
					Settings.System.putInt(mCtx.getContentResolver(), "aw_daemon_service_key_icon_num", todayWeatherInfo.getIconNum());
					Settings.System.putString(mCtx.getContentResolver(), "aw_daemon_service_key_weather_text", Util.getWeatherText(mCtx, todayWeatherInfo.getIconNum()));
					// The update time is the moment this message was handled, not a time taken
					// from the response; isPassedTime measures from it.
					Settings.System.putLong(mCtx.getContentResolver(), "aw_daemon_service_key_updated_time", updatedTime);
					// The detail text is stored only when present, so a missing one keeps the
					// previously stored detail info.
					if (xmlinfo != null) {
						SLog.d("", "dta:T");
						Settings.System.putString(mCtx.getContentResolver(),"aw_daemon_service_key_detail_info", xmlinfo);
					}
					AUTOREFRESH_AFTER_CONNECTED = false;
					
					// Runs after every key is written so that packages notified by sendPackages
					// read the new values.
					ReadXML(mCtx);
					sendPackages(mCtx);
					viewSystemDB(mCtx);
					SLog.d("","DRetg");
				} else {
					SLog.d("","DRetgfa.");
				}
			} else if (msg.what == 201) { /* Location Response case ERROR */
				SLog.d("", "CLPRERtoDm");
			} else if(msg.what == 999) {
				SLog.d("", "SPERtoDm");
			}
		}
	};

	/**
	 * Logs a snapshot of the stored keys; a missing update time stays 0 and is formatted as the
	 * epoch.
	 */
	private void viewSystemDB(Context mCtx){

		long updateTimelong = 0;
		try {
			// getLong without a default throws when the key is absent, which is caught here.
			updateTimelong = Settings.System.getLong(mCtx.getContentResolver(), "aw_daemon_service_key_updated_time");
		
		} catch (Settings.SettingNotFoundException e) {		
			e.printStackTrace();
		}

		String updateTime = getDateTimeString(updateTimelong,mCtx);

		SLog.d("", " ======= TheSerSysDDat ======= ");
		SLog.d("", " CID : " +Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_loc_code"));
		SLog.d("", " CT : " +Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_current_temp")
				+", HT : "+Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_high_temp")
				+", LT  : "+Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_low_temp")
				+", IN : "+ Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_icon_num", 0)
				+", WT : "+Settings.System.getString(mCtx.getContentResolver(), "aw_daemon_service_key_weather_text")
				);
		SLog.d("", ", L UT : " +updateTime +")" );
		SLog.d("", " SerSta : " +Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_service_status", 0)
				+" AppSerSta : "+Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_app_service_status", 0)
				+", ARI = "+Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_autorefresh_interval", 0)
				+", TS : "+ Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_temp_scale", 1) 
				+ "" );
		SLog.d("", " ========================================= " );
	}

	/**
	 * Only writes a separator line to the log; it reads nothing.
	 */
	private void ReadXML(Context mCtx){
		SLog.d("", " ========================================= " );

	}

	/**
	 * Formats the time with the context's locale date and time formats as "date time"; on any
	 * exception it returns an empty string.
	 */
	private static String getDateTimeString(long timemills, Context mContext) {
		String datetime = "";
		try {

			DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(mContext);
			Date date = new Date(timemills);

			datetime = df.format(date) + " " + tf.format(date);
		} catch (Exception e) {
		}
		return datetime;
	}

	/**
	 * Returns true when more than one refresh interval has passed since the stored update time.
	 * Example: interval 2 means 3 hours = 10,800,000 ms, so an update at 10:00 checked at 13:01
	 * gives true and checked at 12:59 gives false.
	 */
	private boolean isPassedTime(Context mCtx) {
		final int AUTOREFRESH_UPDATE_INTERVAL_OFF = 0;
		final int AUTOREFRESH_UPDATE_INTERVAL_1HOUR = 1;
		final int AUTOREFRESH_UPDATE_INTERVAL_3HOURS = 2;
		final int AUTOREFRESH_UPDATE_INTERVAL_6HOURS = 3;
		final int AUTOREFRESH_UPDATE_INTERVAL_12HOURS = 4;
		final int AUTOREFRESH_UPDATE_INTERVAL_24HOURS = 5;
		
		// 1000 * 60 * 60 = 3,600,000 ms; the 24-hour value is 86,400,000 ms.
		final long INTERVAL_1HOUR = 1000 * 60 * 60;
		final long INTERVAL_3HOURS = INTERVAL_1HOUR * 3;
		final long INTERVAL_6HOURS = INTERVAL_1HOUR * 6;
		final long INTERVAL_12HOURS = INTERVAL_1HOUR * 12;
		final long INTERVAL_24HOURS = INTERVAL_1HOUR * 24;

		boolean result = false;
		long interval = 0;
		long now = System.currentTimeMillis();
		int autoRefresh = Settings.System.getInt(mCtx.getContentResolver(), "aw_daemon_service_key_autorefresh_interval", 0);
		
		// Only codes 0 to 5 are mapped; any other code leaves interval at 0, so any time after the
		// last update counts as passed.
		switch (autoRefresh) {
		case AUTOREFRESH_UPDATE_INTERVAL_1HOUR:
			interval = INTERVAL_1HOUR;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_3HOURS:
			interval = INTERVAL_3HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_6HOURS:
			interval = INTERVAL_6HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_12HOURS:
			interval = INTERVAL_12HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_24HOURS:
			interval = INTERVAL_24HOURS;
			break;
		// With refresh off the method returns false at once without reading the update time.
		case AUTOREFRESH_UPDATE_INTERVAL_OFF:
			return result;
		}
		try {
			long latestUpdateDate = Settings.System.getLong(mCtx.getContentResolver(), "aw_daemon_service_key_updated_time");
			NumberFormat formatter = NumberFormat.getInstance();

			SLog.d("", "[isPssed]now            :" + Util.getTimeString(mCtx, now));
			SLog.d("", "[isPssed]latUpT :" + Util.getTimeString(mCtx, (latestUpdateDate+interval)));
			SLog.d("", "[isPssed]interval       :" + autoRefresh + " (" + interval + " ms)");
			SLog.d("", "[isPssed]now - latUpT " + formatter.format(now - latestUpdateDate) + ", " + (now - latestUpdateDate > interval));

			// Strictly greater than, so exactly one interval after the update still returns false.
			result = (now - latestUpdateDate > interval);
		} catch (Settings.SettingNotFoundException e) {
			// With no stored update time, result stays false and no refresh is triggered.
			SLog.e("", "SettingNotFoundException ! " + e.getMessage());
		}
		return result;
	}

	/**
	 * Maps the interval code like isPassedTime and schedules a repeating wake-up alarm; for 0 or
	 * an unknown code nothing is scheduled and any existing alarm is left alone, so callers call
	 * cancelAutoRefreshAlarm for 0.
	 */
	private void setAutoRefreshAlarm(Context context, int autoRefresh) {

		final int AUTOREFRESH_UPDATE_INTERVAL_OFF = 0;
		final int AUTOREFRESH_UPDATE_INTERVAL_1HOUR = 1;
		final int AUTOREFRESH_UPDATE_INTERVAL_3HOURS = 2;
		final int AUTOREFRESH_UPDATE_INTERVAL_6HOURS = 3;
		final int AUTOREFRESH_UPDATE_INTERVAL_12HOURS = 4;
		final int AUTOREFRESH_UPDATE_INTERVAL_24HOURS = 5;
		
		final long INTERVAL_1HOUR = 1000 * 60 * 60;
		final long INTERVAL_3HOURS = INTERVAL_1HOUR * 3;
		final long INTERVAL_6HOURS = INTERVAL_1HOUR * 6;
		final long INTERVAL_12HOURS = INTERVAL_1HOUR * 12;
		final long INTERVAL_24HOURS = INTERVAL_1HOUR * 24;

		long interval = 0;

		switch (autoRefresh) {
		case AUTOREFRESH_UPDATE_INTERVAL_1HOUR:
			interval = INTERVAL_1HOUR;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_3HOURS:
			interval = INTERVAL_3HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_6HOURS:
			interval = INTERVAL_6HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_12HOURS:
			interval = INTERVAL_12HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_24HOURS:
			interval = INTERVAL_24HOURS;
			break;
		case AUTOREFRESH_UPDATE_INTERVAL_OFF:
			interval = 0;
			break;			
		}
		if (interval != 0) {
			try {
				// Request code 0 and the same action as cancelAutoRefreshAlarm, so both refer to
				// one PendingIntent; scheduling again with it replaces the earlier alarm instead
				// of adding another.
				PendingIntent sender = PendingIntent.getBroadcast(context, 0,new Intent("com.sec.android.widgetapp.ap.accuweatherdaemon.action.AUTOREFRESH"),	PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				// The first trigger is one interval from now, not from the last update; for code 3
				// it fires every 6 hours starting 6 hours from now.
				am.setRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + interval),interval, sender);

				SLog.d("", "[setARfAam]now            :" + Util.getTimeString(context, System.currentTimeMillis()));
				SLog.d("", "[setARfAam]latUpT :" + Util.getTimeString(context, (System.currentTimeMillis() + interval)));
				SLog.d("", "[setARfAam]interval       :" + autoRefresh);
				SLog.d("", "[setARfAam]interval ms    : " + autoRefresh + " (" +	interval + " ms)");
			} catch (Exception e) {
				SLog.e("", "Error detected ! " + e.getMessage());
			}
		}
	}

	/**
	 * Builds the same PendingIntent as setAutoRefreshAlarm so that AlarmManager.cancel matches the
	 * alarm set there.
	 */
	private void cancelAutoRefreshAlarm(Context context) {
		try {
			PendingIntent sender = PendingIntent.getBroadcast(context, 0,			
					new Intent(
							"com.sec.android.widgetapp.ap.accuweatherdaemon.action.AUTOREFRESH"),
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			SLog.d("", "CnclAtRftAl");
		} catch (Exception e) {
			SLog.e("", "Error detected ! " + e.getMessage());
		}

	}
	
	/**
	 * The third argument is passed as true; the result comes back as a message to
	 * getLocDataHandler, not as a return value.
	 */
	private void getLocationInfo() {
		SLog.d("", "s TM get NLoc = " + System.currentTimeMillis());
		mcl.performGetCurrentLocation(getLocDataHandler, 0, true);
	}
	
	/**
	 * Static so other code can notify packages without a receiver instance; it loads the package
	 * list itself if onReceive has not already loaded it.
	 */
	public static void sendPackages(Context context){
		PackageManager pm = context.getPackageManager();
		if(sendPakageNames == null){
			sendPakageNames	=  context.getResources().getStringArray(R.array.pakage_weather_date_sync);
		}
		
		if(sendPakageNames != null){
			for(int i=0; i<sendPakageNames.length; i++){
				try {
					SLog.d("","[sendPak] PakNme ="+sendPakageNames[i]);
					// Used only as an installed check: for a package that is not installed this
					// throws NameNotFoundException, so that package is skipped and the loop moves
					// on.
					pm.getApplicationInfo (sendPakageNames[i], PackageManager.GET_META_DATA);
					Intent sendDateIntent = new Intent("com.sec.android.widgetapp.ap.accuweatherdaemon.action.WEATHER_DATE_SYNC");
					// Targets the broadcast at one package, so each listed package gets its own
					// WEATHER_DATE_SYNC.
					sendDateIntent.setPackage(sendPakageNames[i]);  
					context.sendBroadcast(sendDateIntent);	
				} catch (PackageManager.NameNotFoundException nnfe) {
					SLog.e("","[NameNotFoundException] sandPakage !!!!!");
				} catch (Exception e){
					SLog.e("","[Exception] sandPakage !!!!!");
				}
			}
		}
	}
	
	/**
	 * Returns true when any of the lowest (package count + 1) bits of appServiceStatus is set.
	 * With two packages bits 0 to 2 are checked: 4 (binary 100) gives true, while 8 or 0 gives
	 * false.
	 */
	private boolean CheckAppServiceStatus(Context context, int appServiceStatus){
		
		boolean result = true;
	    String AppVal = null;		
	    // Depends on sendPakageNames being loaded; an empty array still checks bit 0.
	    int get_Pakag_Length = sendPakageNames.length+1;
	    
		AppVal = Integer.toBinaryString(appServiceStatus);
		
		// Left-pad the binary string to a multiple of 4 digits for logging
		while(true){
			// Pads to a multiple of four digits for the log only; 5 ("101") becomes "0101".
			if(AppVal.length()%4 == 0){
				break;
			}

			AppVal = "0"+AppVal;
		}
		
		for(int i = 0; i < get_Pakag_Length ; i++)
	    {
			int depth = appServiceStatus >> i;					
			if((depth & 0x01) == 1)
			{
				SLog.d("","AppVal:"+AppVal);
				break;
			}
			// Reached only when no bit matched before the last position, so result is false just
			// when every checked bit is 0.
			if(i == get_Pakag_Length-1){
				result =  false;
			}
	    }
	
		return result;
	}

    /**
     * Returns true only when the current app status is larger than the stored backup, and saves
     * the current value as the new backup in every case. Example: backup 1 and current 3 gives
     * true and stores 3; a later call with 3 gives false.
     */
    private boolean CheckAppServiceStatusBackup(Context context, int appServiceStatus) {
        boolean result = false;

        int appServiceStatus_backup = Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_app_service_status_backup", 0);
        SLog.d("", "AppSerStus:" + appServiceStatus + ", AppSerStus_backup:" + appServiceStatus_backup);

        if(appServiceStatus > appServiceStatus_backup) {
            result = true;
            Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_app_service_status_backup", appServiceStatus);
        } else {
            Settings.System.putInt(context.getContentResolver(), "aw_daemon_service_key_app_service_status_backup", appServiceStatus);
        }

        return result;
    }
}
