/*
 * Sets two process-wide static flags at application start: ACTIONBAR_USE from the SDK level and
 * IS_JB_OS from the release string.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import android.app.Application;
import android.os.Build;

public class WeatherClockApplication extends Application {
	public static boolean ACTIONBAR_USE = false;
	public static Boolean IS_JB_OS = false;
	@Override
	public void onCreate() {
		super.onCreate();

		// API level 14 and above sets ACTIONBAR_USE to true.
		if (Build.VERSION.SDK_INT < 14)
			ACTIONBAR_USE = false;
		else
			ACTIONBAR_USE = true;
		checkOSVersion();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}


	public static Boolean getIsJBOS() {
		return IS_JB_OS;
	}

	public static void checkOSVersion() {
		String os_version;
		// Only the first three characters are compared, so release "4.1.2" gives "4.1"; a release
		// shorter than three characters is compared whole.
		int len = Build.VERSION.RELEASE.length();
		if (len < 3)
			os_version = Build.VERSION.RELEASE;
		else
			os_version = Build.VERSION.RELEASE.substring(0, 3);

		if (os_version.equals("4.1")) {
			IS_JB_OS = true;
		}
	}
}
