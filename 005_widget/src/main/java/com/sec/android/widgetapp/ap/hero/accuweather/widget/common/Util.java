/*
 * Collects stateless helpers for a weather widget: temperature conversion between two units, date
 * and time text that follows the device's date order, language codes for the weather service,
 * refresh scheduling and Wi-Fi state checks. getNextTime and isNeedAutoRefresh both read the
 * stored next refresh time from DBHelper: the first computes a new time from it, and the second
 * compares it with the clock. getLanguageString produces language codes of the kind
 * makeQuickViewUri places into its query. The only shared state is the static formatter field and
 * the fixed locale table.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Display;
import android.view.WindowManager;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.R;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.db.DBHelper;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

    /**
     * Shared static formatter; getNextTime replaces it with a new instance on every call that gets
     * past its auto-refresh check.
     */
    static SimpleDateFormat sdf;

    /**
     * Each entry maps a device locale string, left of '#', to the language code sent to the
     * service, right of it. findLangString skips any entry that does not split into exactly two
     * parts, so entries without a separator never match.
     */
    private static String localeArray[] = {
            "en#en-US", "en_US#en-us", "en_GB#en-gb", "es#es", "fr#fr", "da#da", "pt#pt",
            "nl#nl", "nb#no", "it#it", "de#de", "sv#sv", "fi#fi", "zh#zh-cn", "zh_CN#zh-cn",
            "zh_TW#zh-tw", "", "", "sk#sk", "ro#ro", "cs#cs", "hu#hu", "pl#pl",
            "", "pt_BR#pt-br", "hi#in", "ru#ru", "ar#ar", "el#el", "ja#ja", "ko#ko", "tr#tr",
            "fr_CA#fr-ca", "iw#he"
    };

    /**
     * Rounds to the nearest whole degree, and with equal units the input is only rounded, e.g.
     * 21.6 gives 22. A target unit other than 0 or 1 leaves result at 0, so 0 is returned.
     */
    public static int convertTemp(int unitOrigin, int unitDest, float temperature) {

        float result = 0f;
        if (unitOrigin == unitDest) {
            return Math.round(temperature);
        }

        // unit 1 : Celsius, unit 0 : Fahrenheit
        if (unitDest == 1) {
            // Example: 212 F gives (212 - 32) / 1.8 = 100 C.
            result = (float) ((temperature - 32) / 1.8);

        } else if (unitDest == 0) {
            // Example: 20 C gives 20 * 1.8 + 32 = 68 F.
            result = (float) ((temperature * 1.8) + 32);

        }

        return Math.round(result);
    }

    /**
     * Same arithmetic and rounding as the int overload, returned as a decimal string, e.g. 100 C
     * to Fahrenheit gives "212".
     */
    public static String convertTemp(int unitOrigin, int unitDest, float temperature, boolean isStr) {
        float result = 0f;
        if (unitOrigin == unitDest) {
            return String.valueOf(Math.round(temperature));
        }

        if (unitDest == 1) {
            result = (float) ((temperature - 32) / 1.8);

        } else if (unitDest == 0) {
            result = (float) ((temperature * 1.8) + 32);

        }
        return String.valueOf(Math.round(result));
    }

    public static String dateFormat(Context context, Calendar cal, boolean hasTime) {

        String dateFormat = "";

        // Device date order as a pattern such as "dd-MM-yyyy", used only to choose the weekday,
        // month and day pattern.
        String strTemp = getCurrent_DATE_FORMAT(context);
        String strLang = context.getResources().getConfiguration().locale.getLanguage();
        if (strLang != null && (strLang.toLowerCase()).startsWith("ko")) {
            // A Korean language setting takes precedence over the device date order.
            dateFormat = DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "MMMdEEE");
        } else if ("yyyy-MM-dd".equals(strTemp) || "MM-dd-yyyy".equals(strTemp)) {
            dateFormat = "EEE, MMM d";
        } else if ("dd-MM-yyyy".equals(strTemp)) {
            dateFormat = "EEE, d MMM";
        }

        // Formats cal with the chosen pattern through Android's DateFormat.
        return String.valueOf(DateFormat.format(dateFormat, cal));
    }

    /**
     * Linear, case-insensitive match of langCode against the left side of each table entry;
     * returns the right side of the first match, or null when none matches.
     */
    private static String findLangString(Context context, String langCode) {
        for (int i = 0; i < localeArray.length; i++) {
            String[] langCodes = localeArray[i].split("#");

            if (langCodes.length != 2) {
                continue;
            }

            if (langCode.equalsIgnoreCase(langCodes[0])) {
                return langCodes[1];
            }
        }

        return null;
    }

    /**
     * Turns the device date order into a dash-separated pattern, e.g. order {M, d, y} becomes
     * "MM-dd-yyyy". A dash follows every element except the last.
     */
    public static String getCurrent_DATE_FORMAT(Context mContext) {
        StringBuilder format = new StringBuilder();
        char order[] = DateFormat.getDateFormatOrder(mContext);

        for (int oi = 0; oi < order.length; oi++) {
            if (order[oi] == DateFormat.YEAR) {
                format.append("yyyy");
            }

            if (order[oi] == DateFormat.MONTH) {
                format.append("MM");
            }

            if (order[oi] == DateFormat.DATE) {
                format.append("dd");
            }

            if (oi != order.length - 1) {
                format.append("-");
            }
        }

        return format.toString();
    }

    /**
     * time must be epoch milliseconds in decimal, as getTimestamp produces; the result is the
     * device's date and time formats joined by a space. Any failure, such as a null or non-numeric
     * time, yields an empty string.
     */
    public static String getDateTimeString(Context mContext, String time) {

        java.text.DateFormat dateFormat = null;
        java.text.DateFormat timeFormat = null;
        String dateString = "";
        long orgTime = 0;

        try {
            orgTime = Long.valueOf(time);
            dateFormat = DateFormat.getDateFormat(mContext);
            timeFormat = DateFormat.getTimeFormat(mContext);
            Date date = new Date(orgTime);

            dateString = dateFormat.format(date) + " " + timeFormat.format(date);
        } catch (Exception e) {
            dateString = "";
        }

        return dateString;
    }

    /**
     * Parses "h:mm" text with an optional trailing space and am/pm marker into {hour, minute}.
     * Null input or a missing colon returns null, and non-numeric parts throw
     * NumberFormatException. Example: "3:45 pm" has the colon at 1 and the space at 4, giving hour
     * 3 + 12 = 15 and minute 45.
     */
    public static int[] getHourAndMin(String time) {

        int colon1 = 0;
        int space = 0;

        int[] current = null;

        if (time != null) {

            colon1 = time.indexOf(":");
            space = time.indexOf(" ");

            if (colon1 > -1) {

                int hour = Integer.valueOf(time.substring(0, colon1));
                int min;

                // Twelve o'clock is noon or midnight, so it counts as 0 before a pm adds 12.
                if (hour == 12 && (time.contains("am") || time.contains("AM") || time.contains("pm") || time.contains("PM"))) {
                    hour = 0;
                }
                if (time.contains("pm") || time.contains("PM")) {
                    hour += 12;
                }
                // Without a space after the colon, the minutes run to the end of the string, e.g.
                // "10:05" gives 5.
                if (space > colon1) {
                    min = Integer.valueOf(time.substring(colon1 + 1, space));
                } else {
                    min = Integer.valueOf(time.substring(colon1 + 1));
                }

                current = new int[] {
                        hour, min
                };

            }
        }
        return current;
    }

    /**
     * unit : 1 hour / 2 3hour / 3 6hour / 4 12 hour / 5 24 hour
     * 
     * @return time
     */
    private static long getInterval(int unit) {
        // Stays -1 for any unit outside 1 to 5.
        long timeMilli = -1;
        switch (unit) {
            case 1:
                timeMilli = 60 * 60 * 1000;
                break;
            case 2:
                timeMilli = 3 * 60 * 60 * 1000;
                break;
            case 3:
                timeMilli = 6 * 60 * 60 * 1000;
                break;
            case 4:
                timeMilli = 12 * 60 * 60 * 1000;
                break;
            case 5:
                timeMilli = 24 * 60 * 60 * 1000;
                break;
            default:
                break;
        }
        return timeMilli;
    }

    /**
     * Tries the full locale string first, e.g. "pt_BR" gives "pt-br". If that misses, it tries the
     * first two characters, so "de_DE" falls back to "de" and gives "de"; if both miss, it returns
     * "en-us". The fallback needs a locale string of at least two characters.
     */
    public static String getLanguageString(Context context) {

        String langCode = context.getResources().getConfiguration().locale.toString();
        String lang = findLangString(context, langCode);

        if (lang == null) {
            langCode = langCode.substring(0, 2);
            lang = findLangString(context, langCode);
            if (lang == null) {
                lang = "en-us";
            }
        }

        return lang;
    }

    /**
     * 
     * @param context
     * @param isConfig : call by config
     * @param isInstal : call by install
     * @return next refresh time in milliseconds, or 0 if auto refresh is off
     */
    public static long getNextTime(Context context, boolean isConfig, boolean isInstal) {

        // 0 means auto refresh is off, so no time is scheduled.
        int updateType = DBHelper.getAutoRefreshTime(context);
        if (updateType == 0) {
            return 0L;
        }
        sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        long lastUpdate;

        lastUpdate = DBHelper.getNextRefreshTime(context);

        long currentTime = System.currentTimeMillis();
        // From settings: the current minute with seconds cleared, plus one interval, e.g. 10:15:42
        // with the 3-hour setting gives 13:15:00.
        if (isConfig) {
            Time time = new Time();
            time.set(currentTime);
            time.second = 0;
            lastUpdate = time.normalize(true) + getInterval(updateType);
        } else if (isInstal) {
            // On install: exactly one interval from now, without clearing seconds.
            lastUpdate = currentTime + getInterval(updateType);
        } else {
            // Otherwise the stored time is advanced in whole steps until it is strictly after now,
            // which keeps its original phase: stored 10:00, now 12:30 and the hourly setting give
            // 11:00, 12:00, then 13:00. The loop ends only for a positive step, which getInterval
            // gives for types 1 to 5.
            while (lastUpdate <= currentTime) {
                lastUpdate += getInterval(updateType);
            }
        }

        if (isConfig)
            SLog.d("@@@", "config " + lastUpdate);
        else
            SLog.d("@@@", "widget " + lastUpdate);

        return lastUpdate;
    }

    /**
     * Current epoch milliseconds as a decimal string, the form getDateTimeString parses.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Maps a weather icon code to a localized description. Day and night codes share strings where
     * the text is the same, e.g. 6 and 38 both give mostly cloudy. Codes with no case, such as 9,
     * 10, 27 and 28, log an error and fall back to the sunny text.
     */
    public static String getWeatherText(Context context, int wIcon) {
        String weatherText;
        switch (wIcon) {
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
                weatherText = context.getResources().getString(
                        R.string.mostly_cloudy_with_thunder_showers);
                break;
            case 17:
                weatherText = context.getResources().getString(
                        R.string.partly_sunny_with_thunder_showers);
                break;
            case 18:
                weatherText = context.getResources().getString(R.string.rain);
                break;
            case 19:
                weatherText = context.getResources().getString(R.string.flurries);
                break;
            case 20:
                weatherText = context.getResources()
                        .getString(R.string.mostly_cloudy_with_flurries);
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
                weatherText = context.getResources().getString(
                        R.string.partly_cloudy_with_thunder_showers);
                break;
            case 42:
                weatherText = context.getResources().getString(
                        R.string.mostly_cloudy_with_thunder_showers);
                break;
            case 43:
                weatherText = context.getResources().getString(R.string.mostly_cloudy_with_flurries);
                break;
            case 44:
                weatherText = context.getResources().getString(R.string.mostly_cloudy_with_snow);
                break;
            default:
                SLog.e("", "gWt wIcoN Null!!");
                weatherText = context.getResources().getString(R.string.sunny);
                break;
        }

        return weatherText;
    }

    /**
     * Returns the default display of the window manager obtained from context.
     */
    public static Display getWindowDisplay(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return windowManager.getDefaultDisplay();
    }

    /**
     * True once the stored next refresh time is at or before now, so equal timestamps already
     * count as due.
     */
    public static boolean isNeedAutoRefresh(Context context) {
        boolean needRefresh = false;
        long current;
        long lastUpdate;
        current = System.currentTimeMillis();
        lastUpdate = DBHelper.getNextRefreshTime(context);

        needRefresh = lastUpdate <= current;

        return needRefresh;
    }

    /**
     * Reports whether Wi-Fi is in a pre-connection state: true only when its state is known and
     * the detailed state is IDLE or SCANNING, or the state is CONNECTING; an already connected
     * network gives false. Any exception is logged and false is returned.
     */
    public static boolean isWifiConnecting(Context context) {

        boolean connected = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or missing Wi-Fi network info leaves the result false.
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null) {
                    NetworkInfo.DetailedState state = info.getDetailedState();
                    NetworkInfo.State networkState = info.getState();
                    if (networkState != NetworkInfo.State.UNKNOWN) {
                        if (state == NetworkInfo.DetailedState.IDLE
                                || state == NetworkInfo.DetailedState.SCANNING
                                || networkState == NetworkInfo.State.CONNECTING) {
                            connected = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SLog.e("", "Util.isWifiConnecting() " + e.getMessage());
        }

        return connected;
    }

    /**
     * return string URL for QuickView
     * 
     * @param lang language code
     * @param location location code
     * @return String URI(Url)
     */
    public static Uri makeQuickViewUri(String lang, String location) {

        Uri uri;

        // A null location gives the site's start page with only the language. Otherwise the
        // quick-look page also carries the location, which Uri.encode percent-encodes, while lang
        // is inserted as given.
        if (location == null) {

            uri = Uri.parse("http://www.accuweather.com" + String.format("/?p=samand&lang=%s", lang));

        } else {

            uri = Uri.parse("http://www.accuweather.com"
                    + String.format("/m/Quick-Look.aspx?p=samand&lang=%s&loc=%s", lang, Uri.encode(location)));

        }
        return uri;
    }
}
