/*
 * Settings screen that lets the user pick the temperature scale and the auto-refresh interval,
 * then pushes each change out by broadcast. onCreate loads one of two preference layouts, finds
 * the list preferences in init, fills their labels in setEntries, and selects the current values
 * in setValues, which reads system settings and the DBHelper. A change arrives in
 * onPreferenceChange. It sends a CHANGE_SETTING broadcast, a sync broadcast to the one widget
 * package that Util.checkIdleWidgetApp reports, and then calls
 * AccuWeatherDaemonService.sendPackages. setValues2 then redraws the lists from the cached
 * mTempScale and mAutoRefresh fields, so those fields must be updated before it runs.
 */
package com.sec.android.daemonapp.ap.accuweather;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.CheckBox;

import com.sec.android.daemonapp.ap.accuweather.db.DBHelper;
import com.sec.android.daemonapp.ap.common.CommonDialog;
import com.sec.android.daemonapp.ap.common.DialogInteraction;
import com.sec.android.daemonapp.ap.common.Util;
import com.sec.android.daemonapp.ap.slog.SLog;

import java.text.DateFormat;
import java.util.Date;

/**
 * The preference screen and its list preferences come from the older PreferenceActivity API, and
 * the class listens for changes to its own "unit" and "autorefresh" preferences.
 */
@SuppressWarnings("deprecation")
public class MenuSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
  Context mCtx;
    private ListPreference pAppTempScale;// TEMP UNIT
    private ListPreference pAppAutoRefresh;
    private int settingvalue;// 1 shows the full settings layout, anything else the wall setting layout
    private ActionBar actionbar;
    private DBHelper mDbHelper;
    /**
     * Cached stored temperature scale, default 1; stored 1 is shown with the centigrade label and
     * stored 0 with the farenheit label.
     */
    private int mTempScale = 1;
    /**
     * Cached auto-refresh choice, kept as an index into refreshTimes rather than a number of
     * hours.
     */
    private int mAutoRefresh = 0;
    /**
     * Six display labels, one per refreshTimes slot, filled by setEntries.
     */
    private String[] refreshItems = new String[6];
    /**
     * Entry values are the indices 0 to 5, so the value the list hands back is an index into
     * refreshTimes.
     */
    private String[] refreshItemsValue = new String[] {
            "0", "1", "2", "3", "4","5"
    };
    /**
     * Hours for each refresh index; for example index 3 means 6 hours.
     */
    private int[] refreshTimes = {
            0, 1, 3, 6, 12, 24
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        // The extra defaults to 0 when absent, so an intent without it gets the wall layout, which
        // has no temperature-unit list.
        settingvalue = getIntent().getIntExtra("SETTING_MODE", 0);
        mDbHelper = new DBHelper(this);
        SLog.setContext(mCtx);
        // pAppTempScale is only looked up when the mode is 1, so every later use of it is guarded
        // by the same check.
        if (settingvalue == 1){
            addPreferencesFromResource(R.layout.menusettings);
        } else {
            addPreferencesFromResource(R.layout.menusettings_wall_setting);
        }

        // Order matters: init finds the preferences and the next two calls dereference them;
        // mDbHelper must already exist because setValues queries it.
        init();
        setEntries();
        setValues();

        SLog.d("","----------------------- Setting.System at onCreate -----------------------");
        writeLog();

    }

    /**
     * Closes the database helper and drops the references; called from onDestroy, after which none
     * of the other methods can run.
     */
    public void cleanResource() {
        mDbHelper.close();
        mDbHelper = null;
        pAppTempScale = null;
        pAppAutoRefresh = null;
        refreshItems = null;
        refreshItemsValue = null;
        refreshTimes = null;
        settingvalue = 0;
        actionbar = null;
    }

    /*
     * Function: Init LISTVIEW Param: None Return: None
     */
    private void init() {
        // Reads the refresh index from system settings, defaulting to 0, which means no refresh.
        mAutoRefresh = Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_autorefresh_interval",
                    0);

        if(settingvalue==1){
            mTempScale = Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_temp_scale",
                    1);
            pAppTempScale = (ListPreference) findPreference("unit");
            pAppTempScale.setOnPreferenceChangeListener(this);
        }

        pAppAutoRefresh = (ListPreference) findPreference("autorefresh");
        pAppAutoRefresh.setOnPreferenceChangeListener(this);
        // The null check keeps the icon from being set again when onConfigurationChanged calls
        // init a second time.
        if (actionbar == null) {
            actionbar = getActionBar();
            actionbar.setIcon(R.drawable.ic_launcher_settings);
        }
    }

    /*
     * Function:Init LISTVIEW values Param: values String[] Return: None
     */
    private void setEntries() {
        // TEMP UNIT : 0>Centigrade, 1>Farenheit
        if(settingvalue==1){
            // Labels in entry order: entry value "0" carries the centigrade label and "1" the
            // farenheit label, the reverse of the stored scale numbers.
            String[] arrTemp = {
                    getString(R.string.centigrade), getString(R.string.farenheit)
            };
            String[] arrTempvalue = {
                    "0", "1"
            };
            pAppTempScale.setEntries(arrTemp);
            pAppTempScale.setEntryValues(arrTempvalue);
        }
        // Make tha values of AutoRefresh Interval
        for (int i = 0; i < refreshTimes.length; i++) {
            // Index 0 and index 1 have their own fixed strings, and every later index formats its
            // hour count into a template.
            if (i == 0) {
                refreshItems[i] = getString(R.string.refresh_time_none);
            } else if (i == 1) {
                refreshItems[i] = getString(R.string.refresh_time_1h);
            } else {
                // Example: i = 4 formats refreshTimes[4] = 12 into the template.
                refreshItems[i] = String.format(getString(R.string.refresh_time_3h), refreshTimes[i]);
            }
        }
        pAppAutoRefresh.setEntries(refreshItems);
        pAppAutoRefresh.setEntryValues(refreshItemsValue);
    }

    /*
     * Function:Init Load from DB Param: None Return: None
     */
    private void setValues() {
        // Resynchronizes the displayed state from storage; it runs at create time, on pause, on
        // resume and on configuration change.
        if (settingvalue == 1) {
            mTempScale = Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_temp_scale",
                    1);
            SLog.d("", "Tmp:" + mTempScale);
            String tempSummary;
            if (mTempScale == 0) {
                tempSummary = mCtx.getString(R.string.farenheit);
            } else {
                tempSummary = mCtx.getString(R.string.centigrade);
            }
            pAppTempScale.setSummary(tempSummary);
            // Maps the stored scale to a list index: stored 1 selects index 0, the centigrade
            // entry, and stored 0 selects index 1.
            pAppTempScale.setValueIndex(mTempScale == 1 ? 0 : 1);
        }

        // The displayed refresh choice comes from the database value; the Settings value read just
        // after only refreshes the mAutoRefresh cache.
        int autorefresh = mDbHelper.getAutoRefreshTime();
        mAutoRefresh = Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_autorefresh_interval",
                0);

        String autoRefreshSummary;
        if (autorefresh == 0) {
            autoRefreshSummary = mCtx.getString(R.string.refresh_time_none);
        } else if (autorefresh == 1) {
            autoRefreshSummary = mCtx.getString(R.string.refresh_time_1h);
        } else {
            // The stored value is used directly as an index, so it is expected to be between 2 and
            // 5 here; for example 2 gives 3 hours.
            autoRefreshSummary = mCtx.getString(R.string.refresh_time_3h, refreshTimes[autorefresh]);
        }
        pAppAutoRefresh.setSummary(autoRefreshSummary);
        // setValueIndex works because entry values are the indices themselves.
        pAppAutoRefresh.setValueIndex(autorefresh);
    }

    /*
     * Function:Show the cached temperature scale and refresh interval Param: None Return: None
     */
    private void setValues2() {
        // Unlike setValues, this reads nothing from storage. It redraws from the cached fields, so
        // after a cancelled confirmation it puts the list back on the old choice.
        if(settingvalue==1){
            String tempSummary;
            if (mTempScale == 0) {
                tempSummary = mCtx.getString(R.string.farenheit);
            } else {
                tempSummary = mCtx.getString(R.string.centigrade);
            }
            pAppTempScale.setSummary(tempSummary);
            pAppTempScale.setValueIndex(mTempScale == 1 ? 0 : 1);
        }

        String autoRefreshSummary;
        if (mAutoRefresh == 0) {
            autoRefreshSummary = mCtx.getString(R.string.refresh_time_none);
        } else if (mAutoRefresh == 1) {
            autoRefreshSummary = mCtx.getString(R.string.refresh_time_1h);
        } else {
            autoRefreshSummary = mCtx.getString(R.string.refresh_time_3h, refreshTimes[mAutoRefresh]);
        }
        pAppAutoRefresh.setSummary(autoRefreshSummary);
        pAppAutoRefresh.setValueIndex(mAutoRefresh);
    }

    /**
     * Applies a new refresh index. It updates the cache, sends the change out as broadcasts, and
     * redraws the list. resultpagckage picks which widget package also receives a direct sync
     * broadcast.
     */
    private void setAutorefreshTime(Object newValue, int resultpagckage) {
        mAutoRefresh = Integer.parseInt(newValue.toString());
        Bundle bundle = new Bundle();
        bundle.putInt("AUTOREFRESH", Integer.parseInt(newValue.toString()));

        // Broadcast with no target package, carrying the index under AUTOREFRESH.
        Intent intent = new Intent("com.sec.android.widgetapp.ap.accuweatherdaemon.action.CHANGE_SETTING");
        intent.putExtras(bundle);
        sendBroadcast(intent);
        // The same intent is handed back as the activity result for whoever launched this screen.
        setResult(Activity.RESULT_OK, intent);

        // Values 1 to 4 each pick one widget package; any other value sends only the general
        // broadcast. MENUNUM 2 marks a refresh change, where the temperature path uses 1.
        switch(resultpagckage){
        case 1:
            Intent heroAutoRefreshIntent = new Intent(
                    "com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
            heroAutoRefreshIntent.putExtra("AUTOREFRESH", Integer.parseInt(newValue.toString()));
            heroAutoRefreshIntent.putExtra("MENUNUM",2);

            heroAutoRefreshIntent.setPackage("com.sec.android.widgetapp.ap.hero.accuweather.widget");
            mCtx.sendBroadcast(heroAutoRefreshIntent);
            break;

        case 2:
            Intent classicAutoRefreshIntent = new Intent(
                    "com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
            classicAutoRefreshIntent.setPackage("com.sec.android.widgetapp.ap.accuweather");
            classicAutoRefreshIntent.putExtra("AUTOREFRESH", Integer.parseInt(newValue.toString()));
            classicAutoRefreshIntent.putExtra("MENUNUM",
                    2);

            mCtx.sendBroadcast(classicAutoRefreshIntent);
            break;

        case 3:
            Intent clockAutoRefreshIntent = new Intent(
                    "com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
            clockAutoRefreshIntent.putExtra("AUTOREFRESH", Integer.parseInt(newValue.toString()));
            clockAutoRefreshIntent.putExtra("MENUNUM",2);
            clockAutoRefreshIntent.setPackage("com.sec.android.widgetapp.weatherclock");
            mCtx.sendBroadcast(clockAutoRefreshIntent);
            break;
        case 4:
            Intent heroATAutoRefreshIntent = new Intent(
                    "com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
            heroATAutoRefreshIntent.putExtra("AUTOREFRESH", Integer.parseInt(newValue.toString()));
            heroATAutoRefreshIntent.putExtra("MENUNUM",2);

            heroATAutoRefreshIntent.setPackage("com.sec.android.widgetapp.at.hero.accuweather.widget");
            mCtx.sendBroadcast(heroATAutoRefreshIntent);
            break;
        default:
        }
        // Runs after the broadcasts, whichever widget was chosen.
        AccuWeatherDaemonService.sendPackages(mCtx);
        setValues2();
    }

    /*
     * Function:Change Listener called when a list preference was changed Param: preference, newValue
     * Return: Boolean
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Asked again on every change, so the sync target follows whichever widget app is current
        // at that moment.
        int resultpagckage = Util.checkIdleWidgetApp(mCtx);
        int tempScale;

        SLog.d("", "== pckge:===" + resultpagckage);
        // ---- change the temperature ----
        if (preference.getKey().equals("unit")) {
            SLog.d("", "Untset" + ((ListPreference) preference).getValue() + " " + newValue.toString());
            // Reselecting the current entry returns false, so nothing is broadcast and the list
            // keeps its value.
            if (((ListPreference) preference).getValue().equals(newValue.toString())) {
                return false;
            } else {
                // Converts the entry value to the stored scale by swapping it: entry "0"
                // (centigrade label) becomes TEMPSCALE 1, and entry "1" becomes 0.
                if (Integer.parseInt(newValue.toString()) == 0) {
                    tempScale = 1;
                } else {
                    tempScale = 0;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("TEMPSCALE", tempScale);
                mTempScale = tempScale;
                Intent intent = new Intent("com.sec.android.widgetapp.ap.accuweatherdaemon.action.CHANGE_SETTING");
                intent.putExtras(bundle);
                sendBroadcast(intent);
                setResult(Activity.RESULT_OK, intent);

                // Same routing as in setAutorefreshTime, with the scale sent under TEMP and
                // MENUNUM set to 1.
                switch(resultpagckage){
                case 1:
                    Intent heroTemperatureIntent = new Intent(
                            "com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
                    heroTemperatureIntent.putExtra("TEMP", tempScale);
                    heroTemperatureIntent.putExtra("MENUNUM",1);
                    heroTemperatureIntent.setPackage("com.sec.android.widgetapp.ap.hero.accuweather.widget");
                    mCtx.sendBroadcast(heroTemperatureIntent);
                    break;

                case 2:
                    Intent classicTemperatureIntent = new Intent(
                            "com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
                    classicTemperatureIntent.putExtra("TEMP", tempScale);
                    classicTemperatureIntent.putExtra("MENUNUM",1);
                    classicTemperatureIntent.setPackage("com.sec.android.widgetapp.ap.accuweather");
                    mCtx.sendBroadcast(classicTemperatureIntent);
                    break;

                case 3:
                    Intent clockTemperatureIntent = new Intent(
                            "com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
                    clockTemperatureIntent.putExtra("TEMP", tempScale);
                    clockTemperatureIntent.putExtra("MENUNUM",1);
                    clockTemperatureIntent.setPackage("com.sec.android.widgetapp.weatherclock");
                    mCtx.sendBroadcast(clockTemperatureIntent);
                    break;

                case 4:
                    Intent heroATTemperatureIntent = new Intent(
                            "com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON");
                    heroATTemperatureIntent.putExtra("TEMP", tempScale);
                    heroATTemperatureIntent.putExtra("MENUNUM",1);
                    heroATTemperatureIntent.setPackage("com.sec.android.widgetapp.at.hero.accuweather.widget");
                    mCtx.sendBroadcast(heroATTemperatureIntent);
                    break;

                default:
                }
                // setValues2 relies on mTempScale having been updated above.
                AccuWeatherDaemonService.sendPackages(mCtx);
                setValues2();
            }
            
        }
        // ---- change the auto refresh interval ----
        if (preference.getKey().equals("autorefresh")) {
            SLog.d("", "AtRfset" + ((ListPreference) preference).getValue() + " " + newValue.toString());
            // An unchanged choice is rejected before any dialog or broadcast.
            if (((ListPreference) preference).getValue().equals(newValue.toString())) {
                return false;
            }

            // When this resource flag is true, the change is applied at once and no confirmation
            // dialog is shown.
            if (getResources().getBoolean(R.bool.cts_except_accounting_dialog)) {
                setAutorefreshTime(newValue, resultpagckage);
            } else {
                // Confirmation is asked only when Util.simEnabled is true, the new index is not 0,
                // and the user has not turned the dialog off; the flag defaults to true.
                if (Util.simEnabled(this)
                        && Integer.parseInt(newValue.toString()) != 0
                        && getSharedPreferences("config", MODE_PRIVATE).getBoolean(
                                "CONFIRM_AUTOREFRESH", true)) {
                    // The change is applied only from the click callback, and only when it reports
                    // button 10; any other button leaves the setting as it was.
                    Dialog confirm = CommonDialog.showDialog(this, 1012, new DialogInteraction() {
                        @Override public void click(int btn) {
                            // newValue and resultpagckage are effectively final, which is why the
                            // anonymous class can capture them.
                            if (btn == 10) {
                                setAutorefreshTime(newValue, resultpagckage);

                            }
                        }
                    });

                    // Runs for every way the dialog closes, whether it was confirmed, cancelled or
                    // dismissed.
                    confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // A checked dontshow box stores CONFIRM_AUTOREFRESH as false, so later
                            // non-zero changes skip the dialog.
                            if(((CheckBox)(confirm.findViewById(R.id.dontshow))).isChecked()){
                                SLog.d("", "on dismiss");
                                SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("CONFIRM_AUTOREFRESH", false);
                                editor.commit();
                            }
                            // The method returns true before the user has answered, so the list
                            // may already show the new entry. This call redraws it from
                            // mAutoRefresh, which changed only if the change was confirmed.
                            setValues2();
                        }
                    });
                } else {
                    // Without a confirmation, the change is applied at once.
                    if (Integer.parseInt(newValue.toString()) == 0) {
                        setAutorefreshTime(newValue, resultpagckage);
                    } else {
                        setAutorefreshTime(newValue, resultpagckage);
                    }
                }
            }

        }
        // Returning true lets the ListPreference store the new value; every path that rejects a
        // change has already returned false.
        return true;
    }

    @Override
    protected void onPause() {
        // Reloads the displayed values from the database and system settings each time the screen
        // leaves the foreground.
        setValues();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads on return, so changes made elsewhere while paused are shown.
        setValues();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // cleanResource runs after the superclass teardown and closes the database helper.
        super.onDestroy();
        cleanResource();
        SLog.d("", "----------------------- onDestroy---------------------------");
    }

    public void writeLog() {
        long timeValue = 0;
        try {
            // getLong without a default throws when the key is missing; timeValue then stays 0 and
            // the log shows the start of the epoch.
            timeValue = Settings.System.getLong(getContentResolver(), "aw_daemon_service_key_updated_time");
        } catch (Settings.SettingNotFoundException e) {
            SLog.e("","aw_daemon_service_key_updated_time has not been set yet.");
        }
        // The time is formatted with the device's own date and time formats.
        String updateTime = getDateTimeString(timeValue, mCtx);
        StringBuilder info = new StringBuilder();
        info.append("\n SerSta : ").append(
                Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_service_status", 0))
                .append("AppSerSta : ")
                .append(Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_app_service_status", 0))
                .append(", CID : ")
                .append(Settings.System.getString(getContentResolver(), "aw_daemon_service_key_loc_code"))
                .append(", AR : ")
                .append(
                        Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_autorefresh_interval",
                                0));
        SLog.d("", info.toString());
        info = new StringBuilder();
        info.append("\n CT : ")
                .append(Settings.System.getFloat(getContentResolver(), "aw_daemon_service_key_current_temp", 0))
                .append(", HT : ")
                .append(Settings.System.getFloat(getContentResolver(), "aw_daemon_service_key_high_temp", 0))
                .append(", LT  : ")
                .append(Settings.System.getFloat(getContentResolver(), "aw_daemon_service_key_low_temp", 0))
                .append(", TS : ")
                .append(
                        Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_temp_scale",
                                1))
                .append(", IN : ")
                .append(Settings.System.getInt(getContentResolver(), "aw_daemon_service_key_icon_num", 0))
                .append(", WT : ")
                .append(Settings.System.getString(getContentResolver(), "aw_daemon_service_key_weather_text"));
        SLog.d("", info.toString());

        info = new StringBuilder();
        info.append(", L UT : ").append(updateTime);
        info.append(")");
        SLog.d("", info.toString());
    }

    private static String getDateTimeString(long timemills, Context ctx) {
        String s = "";
        try {
            // Both formats come from the context's locale and 12/24-hour setting.
            DateFormat dateformat = android.text.format.DateFormat.getDateFormat(ctx);
            DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(ctx);
            Date date = new Date(timemills);
            s = dateformat.format(date) + " " + timeformat.format(date);
        } catch (Exception e) {
            // nothing to do
        }
        // Any formatting exception is swallowed, and the empty string is returned instead.
        return s;

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the lists after a configuration change so that the labels use the new
        // resources; init skips the action bar because it is already set.
        init();
        setEntries();
        setValues();
    }
}
