/*
 * Wraps android.util.Log with a level switch, message scrubbing and chunking. println filters by
 * log_on and strips package names and dots from the message. It tags each line with the caller's
 * file-name capitals and line number, then writes 128-character pages under TAG_APP. setContext
 * loads log_on from preferences and resets TAG_APP, so calls made before it use the defaults.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.slog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

public class SLog {

	public static Context appContext;

	/**
	 * 2 disables logging, 1 keeps only ERROR and DEBUG, and any other value logs every level.
	 * setContext may replace it with the stored slog_on preference.
	 */
	public static int log_on = 1;

	static String TAG_APP="com.samsung.app";

	public static int e(String tag, String msg) {
		return println(Log.ERROR, tag, msg);
	}

	public static int i(String tag, String msg) {
		return println(Log.INFO, tag, msg);
	}

	public static int d(String tag, String msg) {
		return println(Log.DEBUG, tag, msg);
	}

	public static int println(int type, String tag, String msg) {
		int nPringted = 0;
		
		if(log_on != 2 && (log_on != 1 || type == Log.ERROR || type == Log.DEBUG)) {
			
			if (appContext != null) {
				msg = msg.replace(appContext.getPackageName(), "");
			}
			msg = msg.replace("com.sec.android", "");
			// Every dot is removed, including decimal points, so "21.5" is printed as "215".
			msg = msg.replace(".", "");
			
			StackTraceElement myStack[] = new Exception().getStackTrace();
			
			// Index 2 is the caller of e, i or d, since 0 is println and 1 the wrapper. A direct
			// call to println reports its caller's caller instead.
			String line = myStack[2].getFileName().toString();
			int lineNumber = myStack[2].getLineNumber();
			
			
			StringBuilder sratemp = new StringBuilder();
			
			// Keep only the upper-case letters of the caller's file name
			for(int i=0; i <line.length(); i++){
				// For AccuWeatherResponseParser.java this yields "AWRP".
				if(Character.isUpperCase(line.charAt(i))){
					sratemp.append(line.charAt(i));
				}
			}
			
			String formatStr = "[MSC_HERO_Accu_JB]>>> "+sratemp.toString()+":"+lineNumber;
			
			final int strLen = msg.length();
			final int MAX_LOG_SZ = 128;
			final int MAX_LOG_LEN = MAX_LOG_SZ;

			int pageCount = 0;
			int idx=0;
			
			while(strLen > idx){
				// Example: a 300-character message prints pages [0:0], [1:128] and [2:256], the
				// last holding 44 characters. An empty message prints nothing.
				int endIdx = idx + Math.min(strLen-idx,MAX_LOG_LEN);
				Log.println(type, TAG_APP, formatStr + " ["+pageCount+":"+idx+"] " + msg.substring(idx, endIdx));
				
				idx += MAX_LOG_LEN;
				pageCount++;
			}
			// Returns the scrubbed message length, not the number of lines written, and 0 when the
			// level is filtered out.
			nPringted = strLen;
		}
		return nPringted;
	}
	
	
	public static void setContext(Context context) {
		appContext = context;
		
		// context must be non-null. The stored value falls back to the current log_on when the
		// preference is absent.
		SharedPreferences prefs = appContext.getSharedPreferences("prefs_slog", Context.MODE_PRIVATE);
		int value = prefs.getInt("slog_on", log_on);
		log_on = value;
		
		PackageManager pm = appContext.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(
					appContext.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	
		if(packageInfo!=null){
			Log.d("comsamsunglog","[MSC_HERO_Accu_JB]>>> ====================================================================================================================");
			Log.d("comsamsunglog","[MSC_HERO_Accu_JB]>>> "+packageInfo.packageName.replace("com.sec.android", "").replace(".", "")+" [Version : "+packageInfo.versionName.replace(".", "")+"] [ "+packageInfo.versionCode+" ] ");
			// Use the last segment of the package name as the log tag
			String arraystr[] = packageInfo.packageName.split("[.]");
			TAG_APP=arraystr[arraystr.length-1];
	    	Log.d("comsamsunglog","[MSC_HERO_Accu_JB]>>> Header set to : ===> \""+TAG_APP+"\" <===");
			Log.d("comsamsunglog","[MSC_HERO_Accu_JB]>>> ====================================================================================================================");
		}
	}
}
