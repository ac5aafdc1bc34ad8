/*
 * Robolectric tests that drive the clock activity end to end against a local WeatherServer and the
 * WeatherAppProvider content provider. Each test seeds provider tables through addCity and set,
 * then builds the activity with open. It then acts by clicks, flicks, broadcasts or simulated
 * location and network changes, and reads back view text, visibility, provider rows and sent
 * intents. setUp makes a fresh server and service for every test and resets static fields of
 * WeatherClock, since statics outlive the activities a test builds; tearDown stops the server.
 * After each action the main looper is idled or advanced so posted work and timers run before the
 * asserts.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.DrawingInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.ScenManager;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.Util;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.TodayWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.parser.AccuWeatherResponseParser;

import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import contacts.ContactsProvider;
import weatherapp.WeatherAppProvider;
import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherClockTest {
    /**
     * Base URI of the provider; a table name such as list, details or settings is appended to it
     * for every query, insert, update and delete here.
     */
    static final String APP = "content://com.sec.android.widgetapp.ap.hero.accuweather/";
    /**
     * Prefix of the app's broadcast actions; tests append names such as PERFORM_NETWORK_ACCESS to
     * pick matching intents out of those sent.
     */
    static final String ACTION = "com.sec.android.widgetapp.ap.hero.accuweather.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private WeatherServer server;
    private WeatherClockService service;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, stopped in tearDown; its base address goes into the
        // weather.base system property, which tearDown clears again.
        server = new WeatherServer(0);
        System.setProperty("weather.base", server.base());
        // Registers the provider under the authority that APP uses, so every call through cr in
        // these tests reaches it.
        Robolectric.setupContentProvider(WeatherAppProvider.class, "com.sec.android.widgetapp.ap.hero.accuweather");
        service = Robolectric.setupService(WeatherClockService.class);
        // Makes bindService for WeatherClockService return this service's binder, so activities
        // and the tests share one service instance and its callback list.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WeatherClockService.class), service.onBind(null));
        // Static fields are not reset when a new activity is built, so each test starts with these
        // three flags false and firstUpdate true.
        for (String flag : new String[] {"FLAG_FOR_AUTOREFRESHING", "AUTOREFRESH_AFTER_CONNECTED", "CHECK_AFTER_CONNECTED"}) {
            ReflectionHelpers.setStaticField(WeatherClock.class, flag, false);
        }
        ReflectionHelpers.setStaticField(WeatherClock.class, "firstUpdate", true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("weather.base");
    }

    /**
     * Inserts one row into the city list; the flick test shows the face cycling through cities in
     * insert order.
     */
    private void addCity(String name, String location) {
        ContentValues row = new ContentValues();
        row.put("NAME", name);
        row.put("LOCATION", location);
        cr.insert(Uri.parse(APP + "list"), row);
    }

    /**
     * No selection is given, so the value is written as a string into the column of every row of
     * the table; for details that sets every city at once.
     */
    private void set(String table, String column, Object value) {
        ContentValues row = new ContentValues();
        row.put(column, String.valueOf(value));
        cr.update(Uri.parse(APP + table), row, null, null);
    }

    /**
     * Returns the column of the first matching row as a string, or null when no row matches; a
     * null location reads the table unfiltered and takes its first row.
     */
    private String get(String table, String column, String location) {
        try (Cursor c = cr.query(Uri.parse(APP + table), new String[] {column}, location == null ? null : "LOCATION=?",
                location == null ? null : new String[] {location}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * setup runs create, start, resume and visible; idling afterwards lets work posted during
     * start-up, such as the refresh on open, finish before the caller asserts.
     */
    private WeatherClock open() {
        WeatherClock clock = Robolectric.buildActivity(WeatherClock.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return clock;
    }

    private static String text(WeatherClock clock, int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    private static boolean shown(WeatherClock clock, int id) {
        return clock.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void faceShowsTheCityWeatherOrAsksForACity() {
        WeatherClock empty = open();
        assertTrue(shown(empty, R.id.taptoaddcity));
        assertTrue(shown(empty, R.id.timezone_group));
        assertTrue(text(empty, R.id.date).length() > 0);

        // The server answers this city with 3 degrees and Sunny, which the second clock shows in
        // place of the add-city prompt.
        addCity("Seoul", "cityId:100001");
        WeatherClock clock = open();
        assertEquals("Seoul", text(clock, R.id.weather_city));
        assertEquals("3", text(clock, R.id.current_temper));
        assertEquals("Sunny", text(clock, R.id.weather_state));
        assertTrue(shown(clock, R.id.temper_zone));
        assertEquals(View.GONE, clock.findViewById(R.id.taptoaddcity).getVisibility());
        assertTrue(text(clock, R.id.date).length() > 0);
    }

    @Test
    public void refreshAsksOncePerCityAndStoresTheAnswers() {
        addCity("Seoul", "cityId:100001");
        addCity("Berlin", "cityId:100002");
        set("details", "TODAY_TEMP", 99);
        // Every details row holds 99 before the clock opens, so 99 on the face shows nothing was
        // refreshed on open, and 3 later shows the refresh stored the server's answer.
        WeatherClock clock = open();
        assertEquals("99", text(clock, R.id.current_temper));
        // Only broadcasts sent after this count are checked, so anything sent while the clock
        // opened is not counted.
        int before = shadowOf(app).getBroadcastIntents().size();
        clock.findViewById(R.id.refresh).performClick();
        shadowOf(getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Two cities give exactly two network requests, one each; the answers are stored per city,
        // 3 for the first and 4 for the second.
        assertEquals(2, sent.subList(before, sent.size()).stream().filter(i -> (ACTION + "PERFORM_NETWORK_ACCESS").equals(i.getAction())).count());
        assertEquals(3f, Float.parseFloat(get("details", "TODAY_TEMP", "cityId:100001")), 0);
        assertEquals(4f, Float.parseFloat(get("details", "TODAY_TEMP", "cityId:100002")), 0);
        assertEquals("3", text(clock, R.id.current_temper));
        assertTrue(shown(clock, R.id.refresh));

        // With the server down the same click fails: the error banner shows the connection message
        // and is gone again after three seconds of looper time.
        server.stop();
        clock.findViewById(R.id.refresh).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Network connection failed", text(clock, R.id.error_message));
        assertTrue(shown(clock, R.id.error));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, clock.findViewById(R.id.error).getVisibility());
        assertTrue(shown(clock, R.id.notempty_city));
    }

    @Test
    public void autoRefreshRunsWhenDueAndLeavesTheCurrentCityToTheDaemon() {
        addCity("Seoul", "cityId:100001");
        set("details", "TODAY_TEMP", 99);
        set("settings", "AUTO_REFRESH_TIME", 1);
        // AUTO_REFRESH_TIME of 1 makes a refresh run on open, so 99 becomes 3, and the next due
        // time moves more than 50 × 60 × 1000 = 3,000,000 ms ahead.
        WeatherClock clock = open();
        assertEquals("3", text(clock, R.id.current_temper));
        long next = Long.parseLong(get("settings", "AUTO_REF_NEXT_TIME", null));
        assertTrue(next > System.currentTimeMillis() + 50 * 60 * 1000);

        // The list is replaced by one current-location row whose REAL_LOCATION names the second
        // city, and the next due time is set to 0 so a refresh is due again.
        cr.delete(Uri.parse(APP + "list"), null, null);
        ContentValues current = new ContentValues();
        current.put("NAME", "Berlin");
        current.put("LOCATION", "cityId:current");
        current.put("REAL_LOCATION", "cityId:100002");
        cr.insert(Uri.parse(APP + "list"), current);
        set("settings", "AUTO_REF_NEXT_TIME", 0);
        // With the daemon package installed and its status setting at 1, the due refresh sends no
        // network request for the current-location city, yet the next due time still moves ahead.
        installDaemon();
        Settings.System.putInt(cr, "aw_daemon_service_key_service_status", 1);
        int before = shadowOf(app).getBroadcastIntents().size();
        open();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.subList(before, sent.size()).stream().noneMatch(i -> (ACTION + "PERFORM_NETWORK_ACCESS").equals(i.getAction())));
        assertTrue(Long.parseLong(get("settings", "AUTO_REF_NEXT_TIME", null)) > System.currentTimeMillis() + 50 * 60 * 1000);
    }

    private void installDaemon() {
        PackageInfo daemon = new PackageInfo();
        daemon.packageName = "com.sec.android.daemonapp.ap.accuweather";
        shadowOf(app.getPackageManager()).installPackage(daemon);
    }

    /**
     * Feeds one network-provider fix at the given coordinates, stamped with the current time, and
     * idles so location listeners run before the caller asserts.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void currentLocationShowsTheCityFoundAtTheFix() {
        set("settings", "NEED_LOCATION", 1);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Location is needed and the network provider is on, so the face waits with the finding
        // message until fix delivers a position; the server answers it as Berlin, Cloudy.
        WeatherClock clock = open();
        assertTrue(shown(clock, R.id.empty_city));
        assertEquals("Finding your location…", text(clock, R.id.emptyselect));
        fix(52.5, 13.4);
        assertEquals(View.GONE, clock.findViewById(R.id.empty_city).getVisibility());
        assertEquals("Berlin", text(clock, R.id.weather_city));
        assertEquals("Cloudy", text(clock, R.id.weather_state));
        assertTrue(shown(clock, R.id.currentlocationicon));
    }

    @Test
    public void currentLocationFailuresShowTheirMessages() {
        set("settings", "NEED_LOCATION", 1);
        // No provider is enabled here, so the clock reports the service as unavailable and, three
        // seconds later, falls back to the add-city prompt.
        WeatherClock clock = open();
        assertEquals("Service not available", text(clock, R.id.error_message));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shown(clock, R.id.taptoaddcity));

        // Second case: firstUpdate is put back to true as setUp leaves it, the provider is on and
        // the server is down, so the fix arrives but its weather request fails.
        ReflectionHelpers.setStaticField(WeatherClock.class, "firstUpdate", true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        server.stop();
        clock = open();
        fix(52.5, 13.4);
        assertEquals("Network connection failed", text(clock, R.id.error_message));
        assertTrue(shown(clock, R.id.error));
    }

    /**
     * Down and up at x=50, both at time 0; fromY above toY is a flick up, equal values a tap, and
     * the two-second idle lets the city change finish.
     */
    private static void flick(WeatherClock clock, float fromY, float toY) {
        View mask = clock.findViewById(R.id.frame_masking);
        mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void flicksAndAutoScrollMoveBetweenCitiesAndTheLastOneIsSaved() {
        addCity("Seoul", "cityId:100001");
        addCity("Berlin", "cityId:100002");
        addCity("Paris", "cityId:100004");
        WeatherClock clock = open();
        assertEquals("Seoul", text(clock, R.id.weather_city));
        // From the first city a flick up shows the next, Berlin; two flicks down then go back to
        // Seoul and wrap from the first city to the last, Paris.
        flick(clock, 100, 20);
        assertEquals("Berlin", text(clock, R.id.weather_city));
        // Each change of city stores the shown city's location as LAST_SEL_LOCATION.
        assertEquals("cityId:100002", get("settings", "LAST_SEL_LOCATION", null));
        flick(clock, 20, 100);
        flick(clock, 20, 100);
        assertEquals("Paris", text(clock, R.id.weather_city));
        assertEquals("cityId:100004", get("settings", "LAST_SEL_LOCATION", null));

        set("settings", "AUTO_SCROLL", 1);
        // A reopened clock starts on the saved last city, Paris; with AUTO_SCROLL at 1 it moves on
        // by itself within six seconds, wrapping from the last city to Seoul.
        clock = open();
        assertEquals("Paris", text(clock, R.id.weather_city));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Seoul", text(clock, R.id.weather_city));
        // the city shown is gone from the list that a refresh brings: a flick up goes to the first
        cr.delete(Uri.parse(APP + "list"), "LOCATION=?", new String[] {"cityId:100001"});
        // The refresh reloads the list as Berlin, Paris while Seoul is still on the face, so
        // Berlin is index 0 for the flick.
        clock.findViewById(R.id.refresh).performClick();
        shadowOf(getMainLooper()).idle();
        flick(clock, 100, 20);
        assertEquals("Berlin", text(clock, R.id.weather_city));
    }

    @Test
    public void tapsAskForTheAddCityDetailsAndWebScreens() {
        WeatherClock empty = open();
        // Equal start and end make a tap; on an empty face it asks for the add-city screen.
        flick(empty, 50, 50);
        Intent asked = shadowOf(empty).getNextStartedActivity();
        assertEquals("com.samsung.sec.android.widgetapp.intent.action.MENU_ADD", asked.getAction());

        addCity("Seoul", "cityId:100001");
        WeatherClock clock = open();
        // With a city shown the tap asks for the detail screen, passing the city's location in the
        // searchlocation extra.
        flick(clock, 50, 50);
        asked = shadowOf(clock).getNextStartedActivity();
        assertEquals("com.samsung.sec.android.widgetapp.intent.action.MENU_DETAIL_GL", asked.getAction());
        assertEquals("cityId:100001", asked.getStringExtra("searchlocation"));
        // The logo opens a web page whose loc query parameter is the shown city; after the locale
        // is switched to Korean a new clock sends lang=ko.
        clock.findViewById(R.id.logo_zone).performClick();
        asked = shadowOf(clock).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, asked.getAction());
        assertEquals("cityId:100001", asked.getData().getQueryParameter("loc"));
        RuntimeEnvironment.setQualifiers("ko");
        clock = open();
        clock.findViewById(R.id.logo_zone).performClick();
        assertEquals("ko", shadowOf(clock).getNextStartedActivity().getData().getQueryParameter("lang"));
    }

    /**
     * Broadcasts and idles the main looper so registered receivers have handled the intent before
     * the caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void serviceEventsRedrawTheFaceAndSwitchDayAndNight() {
        addCity("Seoul", "cityId:100001");
        set("details", "TODAY_SUNRISE_TIME", "0:00 AM");
        set("details", "TODAY_SUNSET_TIME", "11:59 PM");
        // Sunrise at 0:00 AM and sunset at 11:59 PM make almost the whole day daytime, so the
        // scene is day at nearly any hour the test runs.
        WeatherClock clock = open();
        DrawingInfo scene = ((ScenManager) ReflectionHelpers.getField(clock, "mScenManager")).getDrawingInfo();
        assertTrue(scene.isDay());
        // The scene is forced to night; the minute tick recomputes day or night from the stored
        // times and sets it back to day.
        scene.setDayOrNight(false);
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(scene.isDay());

        ((TextView) clock.findViewById(R.id.date)).setText("");
        // The date text was emptied first, so a non-empty date proves DATE_CHANGED rewrote it.
        send(new Intent(Intent.ACTION_DATE_CHANGED));
        assertTrue(text(clock, R.id.date).length() > 0);
        set("settings", "LAST_SEL_LOCATION", "cityId:100001");
        // Shutdown leaves LAST_SEL_LOCATION as an empty string, not null.
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals("", get("settings", "LAST_SEL_LOCATION", null));
    }

    /**
     * Waits up to 100 rounds for the event icon zone to show, each round sleeping 20 ms of real
     * time so other threads can run and advancing the looper 200 ms: about 2 s real and 20 s of
     * looper time at most. Then returns the drawable resource the icon was made from.
     */
    private static int eventIcon(WeatherClock clock) throws InterruptedException {
        for (int i = 0; i < 100 && clock.findViewById(R.id.eventiconzone).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        ImageView icon = clock.findViewById(R.id.eventicon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eventsShowTheirIconAndOpenTheCalendar() throws Exception {
        set("settings", "EVENT_TYPE", 0);
        set("settings", "EVENT_DATE", System.currentTimeMillis());
        set("settings", "EVENT_INIT", 1);
        // EVENT_TYPE 0 dated now, with EVENT_INIT set, shows the new-year icon.
        assertEquals(R.drawable.hero_event_ic_newyear, eventIcon(open()));

        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        set("settings", "EVENT_DATE", 0);
        // A phone contact with an event row dated 86,400,000 ms, one day, ahead; the digits 1990
        // are not pattern letters, so they are written as they stand and only MM and dd come from
        // the date.
        ContentValues friend = new ContentValues();
        friend.put("display_name", "Ann");
        friend.put("account_type", "vnd.sec.contact.phone");
        long ann = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), friend));
        ContentValues birthday = new ContentValues();
        birthday.put("raw_contact_id", ann);
        birthday.put("mimetype", "vnd.android.cursor.item/contact_event");
        birthday.put("data1", new SimpleDateFormat("1990-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        birthday.put("data2", 3);
        cr.insert(Uri.parse("content://com.android.contacts/data"), birthday);
        // A birthday tomorrow shows no icon, even after 200 ms of real time and one second of
        // looper time.
        WeatherClock tomorrow = open();
        Thread.sleep(200);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, tomorrow.findViewById(R.id.eventiconzone).getVisibility());

        // The same values are reused with today's date: a birthday today shows the contact
        // birthday icon and stores EVENT_TYPE as 2.
        birthday.put("data1", new SimpleDateFormat("1990-MM-dd").format(new Date()));
        cr.insert(Uri.parse("content://com.android.contacts/data"), birthday);
        WeatherClock clock = open();
        assertEquals(R.drawable.hero_event_ic_contacts_birth, eventIcon(clock));
        assertEquals("2", get("settings", "EVENT_TYPE", null));
        // Tapping the icon opens the calendar's time URI.
        clock.findViewById(R.id.eventicon).performClick();
        assertEquals(Uri.parse("content://com.android.calendar/time/"), shadowOf(clock).getNextStartedActivity().getData());
    }

    /**
     * Searches from the newest broadcast backwards, so it returns the latest intent with the
     * action, or null if none was sent.
     */
    private Intent sent(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void daemonSettingsAreStoredAndTheDaemonGetsTheWidgetWeather() {
        addCity("Seoul", "cityId:100001");
        set("settings", "AUTO_REFRESH_TIME", 1);
        WeatherClock clock = open();
        String sync = "com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON";
        // MENUNUM 1 carries the temperature scale: TEMP 0 is stored as TEMP_SCALE, and the face
        // turns the city's 3 into 37, since 3 × 9/5 + 32 = 37.4.
        send(new Intent(sync).putExtra("MENUNUM", 1).putExtra("TEMP", 0));
        assertEquals("0", get("settings", "TEMP_SCALE", null));
        assertEquals("37", text(clock, R.id.current_temper));
        // MENUNUM 2 carries the auto-refresh setting: 3 is stored as AUTO_REFRESH_TIME, then 0 is
        // sent.
        send(new Intent(sync).putExtra("MENUNUM", 2).putExtra("AUTOREFRESH", 3));
        assertEquals("3", get("settings", "AUTO_REFRESH_TIME", null));
        send(new Intent(sync).putExtra("MENUNUM", 2).putExtra("AUTOREFRESH", 0));
        // task by task through four hours: a refresh timer that keeps firing at once never gets there
        long end = android.os.SystemClock.uptimeMillis() + Duration.ofHours(4).toMillis();
        int tasks = 0;
        // Runs scheduled tasks one at a time while one is due before the four-hour mark; 1000
        // bounds the loop so it cannot spin forever, and the assert below fails if it was reached.
        for (Duration next; tasks < 1000 && !(next = shadowOf(getMainLooper()).getNextScheduledTaskTime()).isZero()
                && next.toMillis() < end; tasks++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(tasks < 1000);
        send(new Intent(sync).putExtra("MENUNUM", 2).putExtra("AUTOREFRESH", 3));

        // With the daemon set to the city's location and scale 1, a refresh sends the widget's
        // weather to the daemon: current 3, high 5 and low -3 as strings, icon 1 as an int.
        Settings.System.putString(cr, "aw_daemon_service_key_loc_code", "cityId:100001");
        Settings.System.putInt(cr, "aw_daemon_service_key_temp_scale", 1);
        clock.findViewById(R.id.refresh).performClick();
        shadowOf(getMainLooper()).idle();
        Intent toDaemon = sent("com.sec.android.widgetapp.ap.accuweatherdaemon.action.SYNC_DATA_WITH_WIDGET");
        assertEquals("3", toDaemon.getStringExtra("KEY_CURRENT_TEMP"));
        assertEquals("5", toDaemon.getStringExtra("KEY_HIGH_TEMP"));
        assertEquals("-3", toDaemon.getStringExtra("KEY_LOW_TEMP"));
        assertEquals(1, toDaemon.getIntExtra("KEY_ICON_NUM", 0));
        assertTrue(toDaemon.getLongExtra("KEY_UPDATE_TIME", 0) > 0);
    }

    @Test
    public void binderCallbacksAndTheHomeScreenPauseAndResume() throws Exception {
        // Wraps the service's binder in the AIDL interface; in the same process asInterface
        // returns the local object.
        IWeatherClockService binder = IWeatherClockService.Stub.asInterface(service.onBind(null));
        List<String> got = new ArrayList<>();
        // Records each valueChanged action as it is and each httpResponse as location, status and
        // body joined by spaces, so the list shows order and content of both callbacks.
        IWeatherClockServiceCallback callback = new IWeatherClockServiceCallback.Stub() {
            @Override
            public void valueChanged(String action) {
                got.add(action);
            }

            @Override
            public void httpResponse(int requestId, int statusCode, String cityLocation, int detailType, boolean checkDaemon,
                    boolean nRefresh, String location, String body, boolean isNetworkError, int msgWhat) {
                got.add(cityLocation + " " + statusCode + " " + body);
            }
        };
        binder.registerCallback(callback);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // A response flagged as current location reaches the callback with cityLocation
        // cityId:current, status 404 and body none.
        send(new Intent(ACTION + "ACTION_PERFORM_NETWORK_ACCESS_RESPONCE").putExtra("IS_CURRENT_LOCATION", true)
                .putExtra("RCODE", 404).putExtra("RBODY", "none"));
        assertEquals(List.of(Intent.ACTION_SCREEN_ON, "cityId:current 404 none"), got);
        // After unregistering, screen off adds nothing, so the list stays at two entries.
        binder.unregisterCallback(callback);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, got.size());
        // a clock that is closed leaves no callback behind
        Robolectric.buildActivity(WeatherClock.class).setup().destroy();
        // Building and destroying a clock leaves the service's callback count at 0, so whatever
        // the clock registers on setup is gone after destroy.
        assertEquals(0, service.mCallbacks.getRegisteredCallbackCount());

        addCity("Seoul", "cityId:100001");
        addCity("Berlin", "cityId:100002");
        set("settings", "AUTO_SCROLL", 1);
        WeatherClock clock = open();
        // While paused, six seconds pass with auto scroll still on the first city; after resume it
        // moves to the second within six seconds.
        clock.fireOnPause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Seoul", text(clock, R.id.weather_city));
        clock.fireOnResume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Berlin", text(clock, R.id.weather_city));

        // cities whose weather has not come yet: the scene still has its default drawing
        cr.delete(Uri.parse(APP + "details"), null, null);
        // The cities remain but their details rows are gone; pause and resume still leave the city
        // view shown.
        WeatherClock bare = open();
        bare.fireOnPause();
        bare.fireOnResume();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(bare, R.id.notempty_city));
    }

    @Test
    public void refreshWaitingForWifiRunsWhenItConnects() {
        addCity("Seoul", "cityId:100001");
        set("details", "TODAY_TEMP", 99);
        set("settings", "AUTO_REFRESH_TIME", 1);
        // Wi-Fi is reported as connecting, not connected, so the due refresh waits and the face
        // keeps 99 until wifiConnects reports it up and 3 appears.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        WeatherClock clock = open();
        assertEquals("99", text(clock, R.id.current_temper));
        wifiConnects();
        assertEquals("3", text(clock, R.id.current_temper));
    }

    /** Wi-Fi comes up, as Android reports it. */
    private void wifiConnects() {
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // The manager's active network and the broadcast extra both say connected, so a receiver
        // that checks either one sees the same state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
    }

    @Test
    public void refreshWithoutNetworkSaysSoOrRunsWhenWifiConnects() {
        addCity("Seoul", "cityId:100001");
        set("details", "TODAY_TEMP", 99);
        set("settings", "AUTO_REFRESH_TIME", 1);
        // With no active network, opening shows no error and keeps 99; a refresh click reports the
        // network as unavailable, and once Wi-Fi connects the refresh runs and 3 appears.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WeatherClock clock = open();
        assertEquals("99", text(clock, R.id.current_temper));
        assertEquals(View.GONE, clock.findViewById(R.id.error).getVisibility());
        clock.findViewById(R.id.refresh).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Network unavailable", text(clock, R.id.error_message));
        wifiConnects();
        assertEquals("3", text(clock, R.id.current_temper));
    }

    @Test
    public void parserKeepsTodayHighAndLowAndHalfHourZones() throws Exception {
        // Fetches the raw response straight from the server, so the parser is tested without the
        // activity or the provider.
        String body = new String(new URL(server.base() + "/widget/samsungmobile/weather-data.asp?metric=1&location=cityId:100005")
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The day's high is 27 and low 15; the time zone id resolves to a raw offset of 5 ×
        // 3,600,000 = 18,000,000 ms, five hours.
        TodayWeatherInfo today = new AccuWeatherResponseParser().parseDetailWeather(1, new InputSource(new StringReader(body)), "1")
                .getTodayWeatherInfo();
        assertEquals(27f, today.getHighTemp(), 0);
        assertEquals(15f, today.getLowTemp(), 0);
        assertEquals(5 * 3600000, TimeZone.getTimeZone(today.getTimeZone()).getRawOffset());
    }

    @Test
    public void twelveOClockIsNoonOrMidnight() {
        // 12 PM stays hour 12 and 12 AM becomes hour 0; minutes lose their leading zero, so 05
        // gives 5.
        assertArrayEquals(new int[] {12, 30}, Util.getHourAndMin("12:30 PM"));
        assertArrayEquals(new int[] {0, 5}, Util.getHourAndMin("12:05 AM"));
    }

    @Test
    public void dateFollowsTheDeviceDateOrder() {
        // The default locale writes the month before the day, en-rGB the day before the month,
        // with the short weekday first in both.
        Calendar day = new GregorianCalendar(2026, Calendar.DECEMBER, 16);
        assertEquals("Wed, Dec 16", Util.dateFormat(app, day, false));
        RuntimeEnvironment.setQualifiers("en-rGB");
        assertEquals("Wed, 16 Dec", Util.dateFormat(app, day, false));
    }
}
