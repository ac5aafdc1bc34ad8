/*
 * The scene ScenManager draws for one weather icon number (1-44, -1 for none) by day or night:
 * the background, the landscape in front of it, the rain layer on the window (a negative id
 * means none), the weather icon, the rain flag and whether the lower image matrix is used. The
 * icons fall into five kinds of weather, clear, cloudy, fog, rain and snow; with no icon the
 * default background shows alone. setDTS and getDST hold the city's summer-time value.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.common;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.R;

public class DrawingInfo {

	private static final int NONE = 0, CLEAR = 1, CLOUDY = 2, FOG = 3, RAIN = 4, SNOW = 5;

	private static final int[] DAY_BACKGROUNDS = { R.drawable.hero_default_bg, R.drawable.scene_bg_clear_day,
			R.drawable.scene_bg_cloudy_day, R.drawable.scene_bg_fog_day, R.drawable.scene_bg_rain_day,
			R.drawable.scene_bg_snow_day };
	private static final int[] NIGHT_BACKGROUNDS = { R.drawable.hero_default_bg, R.drawable.scene_bg_clear_night,
			R.drawable.scene_bg_cloudy_night, R.drawable.scene_bg_fog_night, R.drawable.scene_bg_rain_night,
			R.drawable.scene_bg_snow_night };
	private static final int[] ICONS = { R.drawable.trans, R.drawable.scene_icon_sun, R.drawable.scene_icon_cloud,
			R.drawable.scene_icon_fog, R.drawable.scene_icon_rain, R.drawable.scene_icon_snow };

	private int mWeatherIcon = -1;
	private boolean mIsDay = true;
	private int mDst = 0;

	public void setDTS(int dst) {
		mDst = dst;
	}

	public int getDST() {
		return mDst;
	}

	public void setWeatherIcon(int weatherIcon) {
		mWeatherIcon = weatherIcon;
	}

	public void setDayOrNight(boolean isDay) {
		mIsDay = isDay;
	}

	public boolean isDay() {
		return mIsDay;
	}

	private int kind() {
		int i = mWeatherIcon;
		if (i >= 1 && i <= 5 || i >= 30 && i <= 37) {
			return CLEAR;
		} else if (i >= 6 && i <= 8 || i == 38) {
			return CLOUDY;
		} else if (i == 11) {
			return FOG;
		} else if (i >= 12 && i <= 18 || i == 26 || i >= 39 && i <= 42) {
			return RAIN;
		} else if (i >= 19 && i <= 25 || i == 29 || i == 43 || i == 44) {
			return SNOW;
		}
		return NONE;
	}

	public boolean getIsRain() {
		return kind() == RAIN;
	}

	public boolean isDownMatrix() {
		return !getIsRain();
	}

	public int getBackgrondImage() {
		return mIsDay ? DAY_BACKGROUNDS[kind()] : NIGHT_BACKGROUNDS[kind()];
	}

	public int getLandBackgrondImage() {
		if (kind() == NONE) {
			return R.drawable.trans;
		}
		return mIsDay ? R.drawable.scene_land_day : R.drawable.scene_land_night;
	}

	public int getWindowBackgrondImage() {
		return getIsRain() ? R.drawable.scene_window_rain : -1;
	}

	public int getIconImage() {
		if (kind() == CLEAR && !mIsDay) {
			return R.drawable.scene_icon_moon;
		}
		return ICONS[kind()];
	}
}
