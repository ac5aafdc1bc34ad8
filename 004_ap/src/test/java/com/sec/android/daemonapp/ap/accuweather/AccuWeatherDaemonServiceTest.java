/*
 * Tests drive the weather daemon only through broadcasts and read its results back from
 * Settings.System keys prefixed aw_daemon_service_key_, from the broadcasts it sends, from the
 * shadow alarm manager and from the list of location listeners. Each test gets its own local
 * WeatherServer, and its base URL is published through the weather.base system property. A request
 * broadcast is sent before a location fix is simulated. waitFor then polls with sleeps between
 * main-looper idles, so results that arrive later than one idle can still land before the
 * assertions run.
 */
package com.sec.android.daemonapp.ap.accuweather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.sec.android.daemonapp.ap.accuweather.db.DBHelper;
import com.sec.android.daemonapp.ap.common.Util;
import com.sec.android.daemonapp.ap.slog.SLog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class AccuWeatherDaemonServiceTest {
    /**
     * Action prefix; every action the daemon receives or sends is built by appending a name to it,
     * such as ACTION + "AUTOREFRESH".
     */
    static final String ACTION = "com.sec.android.widgetapp.ap.accuweatherdaemon.action.";
    /**
     * Installed in setUp; each test that checks WEATHER_DATE_SYNC expects this package to be its
     * only target.
     */
    static final String WIDGET = "com.sec.android.widgetapp.ap.hero.accuweather.widget";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Built on port 0, so it takes any free port, and stopped in tearDown so each test has a fresh
     * server.
     */
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = new WeatherServer(0);
        // The tests rely on this property to aim requests at the local server;
        // aNotFoundAnswerWritesNothing points it at a server of its own instead, and tearDown
        // clears it so no value carries over to the next test.
        System.setProperty("weather.base", server.base());
        PackageInfo widget = new PackageInfo();
        widget.packageName = WIDGET;
        shadowOf(app.getPackageManager()).installPackage(widget);
        // A usable provider for the default case; noEnabledLocationProviderWritesNothing turns
        // this one off along with GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("weather.base");
    }

    /**
     * Idling the main looper after the broadcast lets the receivers run before the caller's next
     * step, such as fix.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Must follow the request broadcast, because the shadow only delivers a simulated location to
     * listeners that are already registered.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Gives up after at most 200 tries of 25 ms, about 5 seconds, without failing; a timeout then
     * shows up as a failed assertion after the call.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Collects the target package of each WEATHER_DATE_SYNC broadcast, so a count other than one,
     * or a wrong target, makes the list comparison fail.
     */
    private List<String> dateSyncTargets() {
        List<String> targets = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + "WEATHER_DATE_SYNC").equals(i.getAction())) {
                targets.add(i.getPackage());
            }
        }
        return targets;
    }

    /**
     * Settings.System.getString returns null for a key never written, and the tests read null as
     * "the daemon stored nothing".
     */
    private String setting(String key) {
        return Settings.System.getString(cr, "aw_daemon_service_key_" + key);
    }

    @Test
    public void currentLocationWeatherIsFetchedAndStored() throws Exception {
        app.getSharedPreferences("prefs_slog", 0).edit().putInt("slog_on", 0).commit();
        Settings.System.putInt(cr, "aw_daemon_service_key_app_service_status", 1);
        send(ACTION + "CURRENT_LOCATION_WEATHER_DATA");
        fix(37.5, 127.0);
        // The tests treat updated_time as the sign that a fetch has been stored.
        waitFor(() -> setting("updated_time") != null);
        SLog.log_on = 1;

        // all is logged, but not where the user is
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("MCL URL>>")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("latitude=")));

        // The expected values are what the local WeatherServer answers for the fix at 37.5, 127.0.
        assertEquals("cityId:100001", setting("loc_code"));
        assertEquals("Seoul", setting("city_name"));
        assertEquals("Seoul, South Korea", setting("city_state"));
        assertEquals("3", setting("current_temp"));
        assertEquals("5", setting("high_temp"));
        assertEquals("-3", setting("low_temp"));
        assertEquals("1", setting("icon_num"));
        assertEquals("Sunny", setting("weather_text"));
        assertTrue(setting("detail_info").contains("<currentconditions>"));
        assertEquals("1", setting("service_status"));
        assertEquals(List.of(WIDGET), dateSyncTargets());
    }

    /**
     * Runs under the de locale; even so, the test expects the stored city to be Seoul with the
     * same location code.
     */
    @Test
    @Config(qualifiers = "de")
    public void anEmptyCityNameIsAskedAgainWithoutTheLanguage() throws Exception {
        Settings.System.putInt(cr, "aw_daemon_service_key_app_service_status", 1);
        send(ACTION + "CURRENT_LOCATION_WEATHER_DATA");
        fix(37.5, 127.0);
        waitFor(() -> setting("updated_time") != null);

        assertEquals("Seoul", setting("city_name"));
        assertEquals("cityId:100001", setting("loc_code"));
    }

    @Test
    public void aNotFoundAnswerWritesNothing() throws Exception {
        // A server that answers 404 to every request and records each URI it is asked for.
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new ArrayList<>();
        missing.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
        System.setProperty("weather.base", "http://127.0.0.1:" + missing.getAddress().getPort());
        try {
            Settings.System.putInt(cr, "aw_daemon_service_key_app_service_status", 1);
            send(ACTION + "CURRENT_LOCATION_WEATHER_DATA");
            fix(37.5, 127.0);
            waitFor(() -> !asked.isEmpty());
            // After the first request arrives, the extra 300 ms and idle give any second request
            // or late write time to appear; exactly one request and no stored keys are expected.
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
        } finally {
            missing.stop(0);
        }
        assertEquals(1, asked.size());
        assertNull(setting("loc_code"));
        assertNull(setting("updated_time"));
    }

    @Test
    public void noEnabledLocationProviderWritesNothing() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.System.putInt(cr, "aw_daemon_service_key_app_service_status", 1);
        send(ACTION + "CURRENT_LOCATION_WEATHER_DATA");
        fix(37.5, 127.0);
        // There is no condition to wait on here, so a fixed pause lets any stray work show before
        // the checks.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();

        assertNull(setting("loc_code"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void widgetDataIsStoredAndAnnounced() {
        // The extras use the types the daemon reads: temperatures as strings, the icon as an int
        // and the update time as a long.
        app.sendBroadcast(new Intent(ACTION + "SYNC_DATA_WITH_WIDGET").putExtra("KEY_CURRENT_TEMP", "21")
                .putExtra("KEY_HIGH_TEMP", "25").putExtra("KEY_LOW_TEMP", "17").putExtra("KEY_ICON_NUM", 18)
                .putExtra("KEY_UPDATE_TIME", 1234L));
        shadowOf(getMainLooper()).idle();

        assertEquals("21", setting("current_temp"));
        assertEquals("25", setting("high_temp"));
        assertEquals("17", setting("low_temp"));
        // Icon number 18 is expected to be stored with the text Rain.
        assertEquals("Rain", setting("weather_text"));
        assertEquals("1234", setting("updated_time"));
        assertEquals(List.of(WIDGET), dateSyncTargets());
    }

    @Test
    public void widgetSettingsAreAppliedWithTemperaturesConverted() {
        // Starting from scale 1 with a stored 100, switching to scale 0 is expected to turn 100
        // into 212 (100 × 9 / 5 + 32), so 1 is Celsius and 0 is Fahrenheit.
        Settings.System.putInt(cr, "aw_daemon_service_key_temp_scale", 1);
        Settings.System.putString(cr, "aw_daemon_service_key_current_temp", "100");
        app.sendBroadcast(new Intent(ACTION + "SYNC_SETTING_WITH_WIDGET").putExtra("SERVICE_STATUS", 1)
                .putExtra("CITY_ID", "cityId:100002").putExtra("CITY", "Berlin").putExtra("STATE", "Berlin, Germany")
                .putExtra("TEMPSCALE", 0).putExtra("AUTOREFRESH", 2));
        shadowOf(getMainLooper()).idle();

        assertEquals("1", setting("service_status"));
        assertEquals("cityId:100002", setting("loc_code"));
        assertEquals("Berlin", setting("city_name"));
        assertEquals("Berlin, Germany", setting("city_state"));
        assertEquals("0", setting("temp_scale"));
        assertEquals("212", setting("current_temp"));
        assertEquals("2", setting("autorefresh_interval"));
        assertEquals(2, new DBHelper(app).getAutoRefreshTime());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Interval setting 2 is expected to repeat every 3 hours; settingsScreenChangesAreApplied
        // expects 1 hour for setting 1.
        assertEquals(3 * 3600_000L, shadowOf(am).getNextScheduledAlarm().interval);

        // A broadcast carrying only AUTOREFRESH 0 is expected to cancel the repeating alarm.
        app.sendBroadcast(new Intent(ACTION + "SYNC_SETTING_WITH_WIDGET").putExtra("AUTOREFRESH", 0));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void settingsScreenChangesAreApplied() {
        Settings.System.putInt(cr, "aw_daemon_service_key_temp_scale", 0);
        // The reverse conversion: 212 °F becomes (212 − 32) × 5 / 9 = 100 °C.
        Settings.System.putString(cr, "aw_daemon_service_key_high_temp", "212");
        app.sendBroadcast(new Intent(ACTION + "CHANGE_SETTING").putExtra("TEMPSCALE", 1).putExtra("AUTOREFRESH", 1));
        shadowOf(getMainLooper()).idle();

        assertEquals("1", setting("temp_scale"));
        assertEquals("100", setting("high_temp"));
        assertEquals(1, new DBHelper(app).getAutoRefreshTime());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3600_000L, shadowOf(am).getNextScheduledAlarm().interval);
    }

    @Test
    public void autoRefreshTickFetchesWhileTheServiceIsOn() throws Exception {
        Settings.System.putInt(cr, "aw_daemon_service_key_service_status", 1);
        send(ACTION + "AUTOREFRESH");
        // The local server is expected to answer Berlin for 52.5, 13.4.
        fix(52.5, 13.4);
        waitFor(() -> setting("updated_time") != null);

        assertEquals("Berlin", setting("city_name"));
    }

    @Test
    public void autoRefreshTickCancelsTheAlarmWhileTheServiceIsOff() {
        // Schedules an alarm first, so the tick that follows can be seen cancelling it while
        // service_status is unset.
        app.sendBroadcast(new Intent(ACTION + "CHANGE_SETTING").putExtra("AUTOREFRESH", 1));
        shadowOf(getMainLooper()).idle();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        send(ACTION + "AUTOREFRESH");
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void timeChangeFetchesAgainOnceAnIntervalHasPassed() throws Exception {
        Settings.System.putInt(cr, "aw_daemon_service_key_service_status", 1);
        Settings.System.putInt(cr, "aw_daemon_service_key_autorefresh_interval", 1);
        // Last update 2 hours ago against a 1-hour interval, so a refresh is overdue when the time
        // changes.
        Settings.System.putLong(cr, "aw_daemon_service_key_updated_time", System.currentTimeMillis() - 2 * 3600_000L);
        send(Intent.ACTION_TIME_CHANGED);
        // Advancing the looper clock by 10 seconds lets work posted with a delay run before the
        // fix is simulated.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        fix(40.7, -74.0);
        waitFor(() -> setting("city_name") != null);

        assertEquals("New York", setting("city_name"));
        assertEquals("New York, USA", setting("city_state"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void timeChangeWithinTheIntervalFetchesNothing() {
        Settings.System.putInt(cr, "aw_daemon_service_key_service_status", 1);
        Settings.System.putInt(cr, "aw_daemon_service_key_autorefresh_interval", 1);
        // Updated just now with a 1-hour interval, so a date change must not start a location
        // request.
        Settings.System.putLong(cr, "aw_daemon_service_key_updated_time", System.currentTimeMillis());
        send(Intent.ACTION_DATE_CHANGED);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theNextRefreshWithoutAnIntervalIsTheLastOne() throws Exception {
        Util.setLastTime(app, 1000);
        // Runs on a pool thread with a 5-second limit, so a call that blocks fails the test
        // instead of hanging it; with both flags false, the last time of 1000 is expected back.
        assertEquals(1000L, (long) CompletableFuture.supplyAsync(() -> Util.getNextTime(app, false, false)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void firstDatabaseUseSeedsScaleAndRefresh() {
        // On first use the database is expected to seed refresh 0 and, when no scale is set,
        // temp_scale 1.
        assertEquals(0, new DBHelper(app).getAutoRefreshTime());
        assertEquals("1", setting("temp_scale"));
    }

    @Test
    public void firstDatabaseUseKeepsAScaleAlreadyChosen() {
        Settings.System.putInt(cr, "aw_daemon_service_key_temp_scale", 0);
        assertEquals(0, new DBHelper(app).getAutoRefreshTime());
        assertEquals("0", setting("temp_scale"));
    }
}
