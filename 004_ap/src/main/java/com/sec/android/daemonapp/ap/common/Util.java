/*
 * Static helpers for a weather daemon covering refresh scheduling, settings, formatting and device
 * checks. Refresh scheduling keeps two values in the private "config" preferences: the chosen
 * interval code and the last refresh time. getNextTime reads both through getAutorefreshSetting
 * and getLastTime and turns the code into milliseconds with getInterval. Temperatures are
 * converted and rounded to whole-number strings, weather icon numbers map to localized text, and
 * checkIdleWidgetApp probes installed packages in a fixed order. Each preference accessor
 * reassigns the shared static prefs field before using it.
 */
package com.sec.android.daemonapp.ap.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.sec.android.daemonapp.ap.accuweather.R;
import com.sec.android.daemonapp.ap.slog.SLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util
{
	/**
	 * Maps the stored refresh code to milliseconds: codes 1, 2, 3, 4 and 5 give 1, 3, 6, 12 and 24
	 * hours, so code 2 gives 3 × 3,600,000 = 10,800,000 ms. Any other code, including the default
	 * 0, falls through and returns -1. The largest product, 86,400,000, still fits in an int
	 * before it is widened to long.
	 */
	private static long getInterval(int refreshsetting)
	{
		long interval = -1;
		switch (refreshsetting)
		{
			case 1:
				interval = 60 * 60 * 1000;
				break;
			case 2:
				interval = 60 * 60 * 1000 * 3;
				break;
			case 3:
				interval = 60 * 60 * 1000 * 6;
				break;
			case 4:
				interval = 60 * 60 * 1000 * 12;
				break;
			case 5:
				interval = 60 * 60 * 1000 * 24;
				break;
		}
		return interval;
	}
	/**
	 * Returns true only when the SIM reports SIM_STATE_READY, so an absent, locked or otherwise
	 * not-ready SIM gives false.
	 */
	public static boolean simEnabled(Context context) {
		boolean hasSIM = false;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
			hasSIM = true;
		}
		
		return hasSIM;
	}
	
	static SimpleDateFormat sdf;
	/**
	 * Picks the next refresh moment in epoch milliseconds, and forceSet takes priority over
	 * need_refresh. forceSet gives the current time with seconds cleared plus one interval, and
	 * need_refresh alone gives now plus one interval. Otherwise the stored last refresh time is
	 * advanced by whole intervals until it is past now, which keeps the schedule aligned to the
	 * last refresh. For example, last 10:00 with the 3-hour code and now 14:30 steps to 13:00,
	 * then 16:00.
	 */
	public static long getNextTime(Context context, boolean forceSet, boolean need_refresh)
	{
		sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		long lasttime = getLastTime(context);
		int interval = Util.getAutorefreshSetting(context);
		long next = 0;
		long now = System.currentTimeMillis();
		
		if (forceSet)
		{
			// Time keeps whole seconds, so zeroing second drops both the seconds and the
			// milliseconds, and normalize(true) returns the resulting milliseconds while ignoring
			// the DST flag. For example, 09:41:37.250 becomes 09:41:00.000 before the interval is
			// added.
			Time tmp = new Time();
			tmp.set(now);
			tmp.second = 0;
			next = tmp.normalize(true) + getInterval(interval);
		}
		else
		{
			if (need_refresh)
			{
				next = now + getInterval(interval);
			}
			else
			{
				next = lasttime;

				// Because the comparison is "<=", a last time exactly equal to now still advances
				// by one interval; without a stored interval the last time is returned.
				while (next <= now && getInterval(interval) > 0)
				{
					next = next + getInterval(interval);
				}
			}
		}

		if(forceSet)
		{
			SLog.d("@@@", "util getnext by config "+next);
		}
		else
		{
			SLog.d("@@@", "util getnext by widget "+next);
		}
		return next;
	}
	
	public static SharedPreferences prefs;
	/**
	 * commit() writes synchronously, and its boolean reports whether the write reached storage.
	 * getLastTime reads the value back and returns 0 when nothing has been stored.
	 */
	public static boolean setLastTime(Context context, long lastTime) {
		prefs = Util.getPrefs(context);
		return prefs.edit().putLong("refresh", lastTime).commit();
	}
	
	public static long getLastTime(Context context) {
		prefs = Util.getPrefs(context);
		return prefs.getLong("refresh", 0);
	}
	
	/**
	 * Stores the code that getInterval translates into milliseconds; reading it back with no
	 * stored value returns 0.
	 */
	public static boolean setAutorefreshSetting(Context context, int set) {
		prefs = Util.getPrefs(context);
		return prefs.edit().putInt("refresh_interval", set).commit();
	}
	public static int getAutorefreshSetting(Context context) {
		prefs = Util.getPrefs(context);
		return prefs.getInt("refresh_interval", 0);
	}
	
	/**
	 * Every preference accessor goes through here, so they all share the one private "config"
	 * file.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the scale to a system-wide setting rather than to the app's preferences, and returns
	 * true unconditionally.
	 */
	public static boolean setUnitSetting(Context ctx, int set) {
		ContentResolver cr = ctx.getContentResolver();
		Settings.System.putInt(cr, "aw_daemon_service_key_temp_scale", set);
		
		return true;
	}
	
	public static String getTimestamp() 
	{
		return String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Formats epoch milliseconds as month/day/four-digit year with a 12-hour clock and an AM/PM
	 * marker, using the default time zone and locale. Any exception yields an empty string.
	 */
	public static String getTimeString(Context context, long timestring)
	{
		String s = "";
		try
		{
			SimpleDateFormat timeformat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			java.util.Date currentDate =new Date(timestring);
			s = timeformat.format(currentDate);
		}
		catch (Exception e)
		{
			s = "";
		}
		return s;
	}

	/**
	 * Only whether the scales are equal and which scale is the target are checked. Equal scales
	 * pass the value through, target 1 applies (t − 32) / 1.8, and target 0 applies t × 1.8 + 32.
	 * The result is rounded to the nearest integer, so 212 toward 1 gives "100", and 21.5 toward 0
	 * gives 70.7, which becomes "71".
	 */
	public static String convertTemp(int fromScale, int toScale, float temperature, boolean resultFloat)
	{
		float ct = 0f;
		if (fromScale == toScale)
		{
			ct = temperature;
		}
		else if (toScale == 1) // Convert Fahrenheit to Celsius
		{
			ct = (float) ((temperature - 32) / 1.8);
		}
		else if (toScale == 0) // Covert Celsius to Fahrenheit
		{
			ct = (float) (temperature * 1.8 + 32);
		}

		return String.valueOf(Math.round(ct));
	}

	/**
	 * Rounds without converting; Math.round on a float rounds halves upward, so 20.5 gives "21"
	 * and -0.5 gives "0".
	 */
	public static String convertTemp(float temp) 
	{
		return String.valueOf(Math.round(temp));
	}

	public static void Debug(String msg) 
	{
		Log.d("AccuWeatherDaemonService", msg);
	}
	
	/**
	 * "Available" means the network type can be used, not that it is connected. A null
	 * NetworkInfo, returned for an unsupported network type, counts as unavailable. The method is
	 * true when either Wi-Fi or mobile is available.
	 */
	public static boolean checkNetwork(Context context) {
		boolean wifiAvailable = false;
		boolean mobileAvailable = false;

		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null)
		{
			wifiAvailable = networkInfo.isAvailable();
			SLog.d("", "chkNW@Wf: " + wifiAvailable);
		}

		networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null)
		{
			mobileAvailable = networkInfo.isAvailable();
			SLog.d("", "chkNW@Mb: " + mobileAvailable);
		}

		if (wifiAvailable == true || mobileAvailable == true)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Maps an icon number to a localized string resource. Numbers with no case, such as 9, 10, 27,
	 * 28 or anything above 44, return an empty string. Several numbers share one text, for example
	 * 4 and 36, 6 and 38, and 13 and 40.
	 */
	public static String getWeatherText(Context context, int weatherIconNum)
	{
		String weatherText = "";
		
		switch (weatherIconNum)
		{
		
		    case 1:
		    	weatherText = context.getResources().getString(R.string.sunny);
		    	break;
		
		    case 2:
		    	weatherText = context.getResources().getString(R.string.mostly_sunny);
		    	break;
		    	
		    case 3:
		    	weatherText = context.getResources().getString(R.string.partly_sunny);
		    	break;
		    	
		    case 4:
		    	weatherText = context.getResources().getString(R.string.intermittent_clouds);
		    	break;
		
		    case 5:
		    	weatherText = context.getResources().getString(R.string.hazy_sunshine);
		    	break;
		
		    case 6:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy);
		    	break;
		
		
		    case 7:
		    	weatherText = context.getResources().getString(R.string.cloudy);
		    	break;
		
		    case 8:
		    	weatherText = context.getResources().getString(R.string.dreary);
		    	break;
		
		    case 11:
		    	weatherText = context.getResources().getString(R.string.fog);
		    	break;
		
		    case 12:
		    	weatherText = context.getResources().getString(R.string.showers);
		    	break;
		
		    case 13:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_showers);
		    	break;
		
			case 14:
				weatherText = context.getResources().getString(R.string.partly_sunny_with_showers);
				break;
		
			case 15:
				weatherText = context.getResources().getString(R.string.thunderstorms);
				break;
		
		    case 16:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_thunder_showers);
		    	break;
		
		    case 17:
		    	weatherText = context.getResources().getString(R.string.partly_sunny_with_thunder_showers);
		    	break;
		
		    case 18:
		    	weatherText = context.getResources().getString(R.string.rain);
		    	break;
		
		    case 19:
		    	weatherText = context.getResources().getString(R.string.flurries);
		    	break;
		
		    case 20:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_flurries);
		    	break;
		
		    case 21:
		    	weatherText = context.getResources().getString(R.string.partly_sunny_with_flurries);
		    	break;
		
		    case 22:
		    	weatherText = context.getResources().getString(R.string.snow);
		    	break;
		
		    case 23:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_snow);
		    	break;
		
		    case 24:
		    	weatherText = context.getResources().getString(R.string.ice);
		    	break;
		
		    case 25:
		    	weatherText = context.getResources().getString(R.string.sleet);
		    	break;
		
		    case 26:
		    	weatherText = context.getResources().getString(R.string.freezing_rain);
		    	break;
		    	
		    case 29:
		    	weatherText = context.getResources().getString(R.string.rain_and_snow_mixed);
		    	break;
		    	
		    case 30:
		    	weatherText = context.getResources().getString(R.string.hot);
		    	break;
		    	
		    case 31:
		    	weatherText = context.getResources().getString(R.string.cold);
		    	break;
		    	
		    case 32:
		    	weatherText = context.getResources().getString(R.string.windy);
		    	break;
		    	
		    case 33:
		    	weatherText = context.getResources().getString(R.string.clear);
		    	break;
		    	
		    case 34:
		    	weatherText = context.getResources().getString(R.string.mostly_clear);
		    	break;    	

		    case 35:
		    	weatherText = context.getResources().getString(R.string.partly_cloudy);
		    	break;
		    	
		    case 36:
		    	weatherText = context.getResources().getString(R.string.intermittent_clouds);
		    	break;
		    	
		    case 37:
		    	weatherText = context.getResources().getString(R.string.hazy);
		    	break;
		    	
		    case 38:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy);
		    	break;
		    	
		    case 39:
		    	weatherText = context.getResources().getString(R.string.partly_cloudy_with_showers);
		    	break;
		    	
		    case 40:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_showers);
		    	break;
		    	
		    case 41:
		    	weatherText = context.getResources().getString(R.string.partly_cloudy_with_thunder_showers);
		    	break;
		    	
		    case 42:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_thunder_showers);
		    	break;
		    	
		    case 43:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_flurries);
		    	break;    	

		    case 44:
		    	weatherText = context.getResources().getString(R.string.mostly_cloudy_with_snow);
		    	break;    
		}

		return weatherText;
	}
	
	/**
	 * Probes installed packages in a fixed priority and returns the first match: WIDGET_MM, then
	 * WIDGET_HERO, then WIDGET_P5, then WIDGET_HERO_P5, and otherwise WIDGET_NOT_FOUND (0). Each
	 * failed lookup throws NameNotFoundException, and its catch block runs the next probe.
	 */
	public static int checkIdleWidgetApp(Context ctx)
	{
        int WIDGET_NOT_FOUND = 0;
        int WIDGET_HERO = 1;
        int WIDGET_MM = 2;
        int WIDGET_P5 = 3;
        int WIDGET_HERO_P5 = 4;

		int confirm = WIDGET_NOT_FOUND;

		SLog.d("", "IdlWdtchk !!!!");

		PackageManager pm = ctx.getPackageManager();
        try 
        {
            /* check widget_app  */
        	pm.getApplicationInfo("com.sec.android.widgetapp.ap.accuweather", PackageManager.GET_META_DATA);
        	confirm = WIDGET_MM;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	SLog.e("", "Don`t have MM : Not Found!!!!");
            
            // Both lookups must succeed. If the first package exists but the second does not, the
            // exception skips the assignment and moves on to the next probe.
            try 
            {
                /* check widget_app  */
            	pm.getApplicationInfo("com.sec.android.widgetapp.ap.hero.accuweather", PackageManager.GET_META_DATA);
            	/* check widget_app  */
            	pm.getApplicationInfo("com.sec.android.widgetapp.ap.hero.accuweather.widget", PackageManager.GET_META_DATA);
            	confirm = WIDGET_HERO;
            }
            catch (PackageManager.NameNotFoundException e1)
            {
            	SLog.e("", "Don`t have MM and Hero : Not Found!!!!");
                
            	try 
            	{
                    /* check Widget packagename (Not MODELNAME) */
            		pm.getApplicationInfo("com.sec.android.widgetapp.weatherclock", PackageManager.GET_META_DATA);
            		confirm = WIDGET_P5;
            	}
            	catch (PackageManager.NameNotFoundException er2)
            	{
            		SLog.e("", "Don`t have MM and Hero and P5 : Not Found!!!!");

                	// As with the earlier pair, both packages must be installed for WIDGET_HERO_P5
                	// to be returned.
                	try 
                	{
                        /* check widget_app  */
                		pm.getApplicationInfo("com.sec.android.widgetapp.at.hero.accuweather", PackageManager.GET_META_DATA);
                    	/* check widget_app  */
                		pm.getApplicationInfo("com.sec.android.widgetapp.at.hero.accuweather.widget", PackageManager.GET_META_DATA);
                		confirm = WIDGET_HERO_P5;
                	}
                	catch (PackageManager.NameNotFoundException er3)
                	{
                		SLog.e("", "Don`t have MM and Hero and P5 and Hero_P5 : Not Found!!!!");

                	}
            		
            	}
            }
        }
		return confirm;
	}



	/**
	 * Produces two lowercase hex digits per byte, high nibble first, so {0x0A, (byte) 0xFF} gives
	 * "0aff"; null gives null and an empty array gives "". Masking with 0xf0 before the shift
	 * discards the sign extension of negative bytes, so 0xFF yields "f" rather than a negative
	 * digit.
	 */
	public static String toHexString(byte[] b) 
	{
		if (b == null) 
		{
			return null;
		} 
		else 
		{
			StringBuffer retval = new StringBuffer();
			for (int i = 0; i < b.length; ++i) 
			{
				retval.append(Integer.toString((b[i] & 0xf0) >> 4, 16));
				retval.append(Integer.toString(b[i] & 0xf, 16));
			}
			return retval.toString();
		}
	}

}
