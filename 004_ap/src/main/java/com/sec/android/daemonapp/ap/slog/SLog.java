/*
 * Static logging front end: d, e and i forward to println, which filters by log_on, strips package
 * names and dots, prefixes the caller's file capitals and line number, and writes in 128-character
 * pieces under TAG_APP. setContext should run first, because it loads log_on from the "prefs_slog"
 * preferences and derives TAG_APP; until then the static defaults apply.
 */
package com.sec.android.daemonapp.ap.slog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class SLog {
	public static Context appContext;
	public static int log_on = 1;
    /**
     * Replaced in setContext by the last dot-separated package segment; for example, "a.b.weather"
     * becomes "weather".
     */
    static String TAG_APP = "comsamsungapp";
	
	public static int d(String tag, String msg)
	{
		return println(Log.DEBUG, tag, msg);
	}
	
	public static int e(String tag, String msg)
	{
		return println(Log.ERROR, tag, msg);
	}

	public static int i(String tag, String msg)
	{
		return println(Log.INFO, tag, msg);
		
	}

	public static void setContext(Context ctx)
	{
		SLog.appContext = ctx;
		
		SharedPreferences settings = appContext.getSharedPreferences("prefs_slog", Context.MODE_PRIVATE);
        log_on = settings.getInt("slog_on", log_on);
		
		PackageManager manager = appContext.getPackageManager();
		PackageInfo info=null;
		try {
			info = manager.getPackageInfo(appContext.getPackageName(), 0);
			Log.d("comsamsunglog","[MSC_Accu_Daemon]>>> ====================================================================================================================");
			Log.d("comsamsunglog","[MSC_Accu_Daemon]>>> "+info.packageName.replace("com.sec.android", "").replace(".", "") +" [Version : "+ info.versionName.replace(".", "")+" ] [ "+info.versionCode+" ] ");
            String[] str = info.packageName.split("[.]");
            TAG_APP = str[str.length-1];
            Log.d("comsamsunglog","[MSC_Accu_Daemon]>>> Header set to : ===> \""+ TAG_APP +"\" <===");
            Log.d("comsamsunglog","[MSC_Accu_Daemon]>>> ====================================================================================================================");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Low-level logging call.
	 * @param priority The priority/type of this log message
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int println(int priority, String tag, String msg)
	{
		int msgLength;
		// log_on 2 disables logging, 1 lets only error and debug messages through
		if (log_on != 2 && (log_on != 1 || priority == android.util.Log.ERROR || priority == android.util.Log.DEBUG)) {
			if(appContext != null){
				msg=msg.replace(appContext.getPackageName(), "");		
			}
			// Runs even without appContext. Dropping every dot also changes numbers, so "2.5" logs
			// as "25".
			msg = msg.replace("com.sec.android", "").replace(".", "");
			msgLength = msg.length();
			int offset=0, counter=0;
			
			int side = 128;
			
			String tag_app=TAG_APP;

			// frame 2 is the caller of d/e/i
			Exception ex = new Exception();
			StackTraceElement[] trace = ex.getStackTrace(); 
			// If println is called directly rather than through d, e or i, index 2 is one frame
			// further up.
			StackTraceElement e = trace[2];
			String filename = e.getFileName();
			StringBuilder subFilename = new StringBuilder();
			for(int i=0;i<filename.length();i++)
			{
				if(Character.isUpperCase(filename.charAt(i)))
				{
					subFilename.append(filename.charAt(i));
				}
			}
			
			
			String header_temp="[MSC_Accu_Daemon]>>> "+ subFilename.toString() + ":" + e.getLineNumber();


			// Each piece is tagged [counter:offset]. A 300-character message logs [0:0] and
			// [1:128] with 128 characters each, then [2:256] with 44.
			while(msgLength>offset)
			{

				String temp = msg.substring(offset, offset + Math.min(msgLength-offset, side));
				Log.println(priority, tag_app,header_temp+" ["+counter+++":"+offset+"] "+temp);
				offset+=side;	
			}
		} else {
			msgLength = 0;
		}
		// Length after the replacements, or 0 when the message was filtered out.
		return msgLength;
	}

}
