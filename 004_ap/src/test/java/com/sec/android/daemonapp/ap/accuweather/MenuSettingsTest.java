/*
 * Tests open MenuSettings with SETTING_MODE 1 and drive it by simulated taps on its list
 * preferences and dialogs. They then check the broadcasts it sent, the summaries and values of the
 * preferences, and the "config" shared preferences. Position 0 of the list is the unit preference
 * and position 1 the auto-refresh interval. With a ready SIM, a new interval is first put to a
 * confirmation dialog, and nothing is broadcast until it is answered.
 */
package com.sec.android.daemonapp.ap.accuweather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.sec.android.daemonapp.ap.accuweather.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MenuSettings open() {
        // setup() takes the activity through create, start and resume, so the preference list is
        // populated before any click.
        return Robolectric.buildActivity(MenuSettings.class, new Intent().putExtra("SETTING_MODE", 1)).setup().get();
    }

    /** Picks an entry of a list preference on the screen, as a tap on it and on the entry would. */
    private static void choose(MenuSettings screen, int position, int entry) {
        // The first tap opens the entry dialog; idling before getLatestDialog ensures that dialog
        // is the one being clicked.
        shadowOf(screen.getListView()).performItemClick(position);
        shadowOf(getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Matches on the end of the action, so the daemon's and the widget's action prefixes both
     * count.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().endsWith(action)) {
                found.add(i);
            }
        }
        return found;
    }

    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void changingTheUnitBroadcastsTheNewScale() {
        // Two packages are installed, yet the data sync and the date sync are each expected to
        // target only the widget package.
        install("com.sec.android.widgetapp.ap.hero.accuweather", AccuWeatherDaemonServiceTest.WIDGET);
        // Entry 1 of the unit list holds value "1" (°F), which is expected to go out as TEMPSCALE
        // 0.
        choose(open(), 0, 1);

        Intent change = sent("CHANGE_SETTING").get(0);
        assertEquals(0, change.getIntExtra("TEMPSCALE", -1));
        Intent sync = sent("SYNC_DATA_WITH_DAEMON").get(0);
        assertEquals(AccuWeatherDaemonServiceTest.WIDGET, sync.getPackage());
        // MENUNUM 1 marks the change as coming from the unit menu.
        assertEquals(1, sync.getIntExtra("MENUNUM", 0));
        assertEquals(0, sync.getIntExtra("TEMP", -1));
        assertEquals(AccuWeatherDaemonServiceTest.WIDGET, sent("WEATHER_DATE_SYNC").get(0).getPackage());
    }

    @Test
    public void listsShowTheStoredValues() {
        Settings.System.putInt(app.getContentResolver(), "aw_daemon_service_key_temp_scale", 0);
        // Stored interval 3 is expected to show as "Every 6 hours", with the list value "3".
        new DBHelper(app).updateAutoRefreshTime(3);
        MenuSettings screen = open();

        ListPreference unit = (ListPreference) screen.findPreference("unit");
        ListPreference refresh = (ListPreference) screen.findPreference("autorefresh");
        assertEquals("°F", unit.getSummary());
        assertEquals("1", unit.getValue());
        assertEquals("Every 6 hours", refresh.getSummary());
        assertEquals("3", refresh.getValue());
    }

    @Test
    public void aNewIntervalIsConfirmedAndTheAnswerCanBeKept() {
        // With a ready SIM, picking an interval raises a confirmation dialog before any
        // CHANGE_SETTING is sent.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        MenuSettings screen = open();
        choose(screen, 1, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sent("CHANGE_SETTING").isEmpty());

        // Tapping the text is expected to toggle the checkbox; confirming then stores
        // CONFIRM_AUTOREFRESH false in "config".
        confirm.findViewById(R.id.dontshowtext).performClick();
        assertTrue(((CheckBox) confirm.findViewById(R.id.dontshow)).isChecked());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(2, sent("CHANGE_SETTING").get(0).getIntExtra("AUTOREFRESH", -1));
        assertEquals("Every 3 hours", screen.findPreference("autorefresh").getSummary());
        assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("CONFIRM_AUTOREFRESH", true));
    }

    @Test
    public void aRefusedIntervalLeavesTheSetting() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        MenuSettings screen = open();
        // Entry 4 is refused, so the interval stays at "0", shown as None.
        choose(screen, 1, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(sent("CHANGE_SETTING").isEmpty());
        assertEquals("None", screen.findPreference("autorefresh").getSummary());
        assertEquals("0", ((ListPreference) screen.findPreference("autorefresh")).getValue());
    }
}
