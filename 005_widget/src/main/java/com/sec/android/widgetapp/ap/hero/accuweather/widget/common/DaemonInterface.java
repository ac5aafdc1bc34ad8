/*
 * Bridge to the weather daemon (004_ap, package com.sec.android.daemonapp.ap.accuweather). The
 * daemon's state is read from its Settings.System keys aw_daemon_service_key_*; the scale and
 * auto-refresh interval that its settings screen syncs to the widget are stored as the widget's
 * own settings; and the widget's weather for the city the daemon follows is handed back to the
 * daemon with its SYNC_DATA_WITH_WIDGET broadcast.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.db.DBHelper;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.CityListItem;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.TodayWeatherInfo;

import java.util.ArrayList;

public class DaemonInterface {

	private static final String DAEMON_PACKAGE = "com.sec.android.daemonapp.ap.accuweather";

	/**
	 * True when the daemon app is installed.
	 */
	public static boolean checkDaemonServerApp(Context context) {
		try {
			context.getPackageManager().getApplicationInfo(DAEMON_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 1 while the daemon follows the current location, 0 otherwise.
	 */
	public static int getDaemonStatus(Context context) {
		return Settings.System.getInt(context.getContentResolver(), "aw_daemon_service_key_service_status", 0);
	}

	/**
	 * The scale chosen on the daemon's settings screen, 1 Celsius or 0 Fahrenheit.
	 */
	public static void setDaemonTemp(Context context, int temp) {
		DBHelper.updateTempScale(context, temp);
	}

	/**
	 * The auto-refresh interval chosen on the daemon's settings screen, 0 for off.
	 */
	public static void setDaemonAccuRefresh(Context context, int autoRefresh) {
		DBHelper.updateAutoRefreshTime(context, autoRefresh);
	}

	/**
	 * Finds the daemon's city in the list, cityId or else the daemon's aw_daemon_service_key_loc_code,
	 * comparing a current-location entry by its real location, and sends that city's stored
	 * weather to the daemon in the daemon's scale. Nothing is sent when no city matches.
	 */
	public static void checkSameDaemonCityIdAtDate(Context context, String cityId, ArrayList<CityListItem> list) {
		ContentResolver cr = context.getContentResolver();
		if (cityId == null) {
			cityId = Settings.System.getString(cr, "aw_daemon_service_key_loc_code");
		}
		for (CityListItem item : list) {
			String location = item.getLocation().equals("cityId:current") ? item.getRealLocation() : item.getLocation();
			if (location != null && location.equals(cityId)) {
				TodayWeatherInfo today = DBHelper.getDetailWeatherInfo(context, item.getLocation()).getTodayWeatherInfo();
				if (today == null) {
					return;
				}
				int scale = Settings.System.getInt(cr, "aw_daemon_service_key_temp_scale", 1);
				Intent i = new Intent("com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_WIDGET");
				i.setPackage(DAEMON_PACKAGE);
				i.putExtra("KEY_CURRENT_TEMP", Util.convertTemp(today.getTempScale(), scale, today.getCurrentTemp(), true));
				i.putExtra("KEY_HIGH_TEMP", Util.convertTemp(today.getTempScale(), scale, today.getHighTemp(), true));
				i.putExtra("KEY_LOW_TEMP", Util.convertTemp(today.getTempScale(), scale, today.getLowTemp(), true));
				i.putExtra("KEY_ICON_NUM", today.getIconNum());
				i.putExtra("KEY_UPDATE_TIME", Long.parseLong(today.getUpdateDate()));
				context.sendBroadcast(i);
				return;
			}
		}
	}
}
