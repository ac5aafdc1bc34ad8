/*
 * Stand-in for the companion weather app of the weather clock (005), which can't be had here: its
 * content provider (authority com.sec.android.widgetapp.ap.hero.accuweather) over SQLite, with the
 * tables settings, list (the cities) and details (their weather) and the columns the widget reads
 * and writes. It starts as a fresh install would: one settings row, no city. A city added to the
 * list comes with its weather, fetched from the weather server in the set scale (none: the city is
 * refused), and the first city is the main one, as the app's add-city screen would make them. The
 * app's network receiver, AccuBCService, runs from the provider's start. The tests and the start
 * command (--provider, --insert) register it and add cities.
 */
package weatherapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class WeatherAppProvider extends ContentProvider {
    private static final List<String> TABLES = List.of("settings", "list", "details");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE settings (TEMP_SCALE DEFAULT 1, AUTO_REFRESH_TIME DEFAULT 0, ENABLE_CURRENT_LOCATION DEFAULT 0,"
                + " AUTO_SCROLL DEFAULT 0, ENABLE_NEW_YEAR DEFAULT 1, ENABLE_MY_BIRTHDAY DEFAULT 1, ENABLE_CONTACTS_BIRTHDAY DEFAULT 1,"
                + " AUTO_REF_NEXT_TIME DEFAULT 0, NEED_LOCATION DEFAULT 0, LAST_SEL_LOCATION DEFAULT '', CHECK_CURRENT_CITY_LOCATION DEFAULT '0',"
                + " EVENT_TYPE DEFAULT -1, EVENT_DATE DEFAULT 0, EVENT_INIT DEFAULT 0, EVENT_CONTACT_ID DEFAULT 0)");
        db.execSQL("INSERT INTO settings DEFAULT VALUES");
        db.execSQL("CREATE TABLE list (_id INTEGER PRIMARY KEY, NAME, STATE, LOCATION, MAIN_DISPLAY DEFAULT 0, SUMMER_TIME DEFAULT 0,"
                + " LATITUDE, LONGITUDE, PROVIDER DEFAULT 0, REAL_LOCATION)");
        StringBuilder details = new StringBuilder("CREATE TABLE details (LOCATION, TEMP_SCALE, TODAY_DATE, TODAY_TEMP, TODAY_HIGH_TEMP,"
                + " TODAY_LOW_TEMP, TODAY_ICON_NUM, TODAY_WIND_DIRECTION, TODAY_WIND_SPEED, TODAY_WEATHER_TEXT, TODAY_WEATHER_URL,"
                + " TIMEZONE, TODAY_SUNRISE_TIME, TODAY_SUNSET_TIME, UPDATE_DATE");
        for (String day : new String[] {"ONEDAY", "TWODAY", "THREEDAY", "FOURDAY", "FIVEDAY", "SIXDAY"}) {
            details.append(String.format(", %1$s_HIGH_TEMP, %1$s_LOW_TEMP, %1$s_ICON_NUM, %1$s_URL", day));
        }
        db.execSQL(details.append(")").toString());
        getContext().registerReceiver(new AccuBCService(), AccuBCService.filter());
        return true;
    }

    private static String table(Uri uri) {
        if (!TABLES.contains(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("unknown table " + uri);
        }
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query(table(uri), projection, selection, args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (table(uri).equals("list")) {
            String location = row.getAsString("LOCATION");
            ContentValues weather = AccuBCService.weather(row.containsKey("REAL_LOCATION") ? row.getAsString("REAL_LOCATION") : location,
                    DatabaseUtils.longForQuery(db, "SELECT TEMP_SCALE FROM settings", null));
            weather.put("LOCATION", location);
            db.delete("details", "LOCATION=?", new String[] {location});
            db.insertOrThrow("details", null, weather);
            if (DatabaseUtils.queryNumEntries(db, "list") == 0) {
                row.put("MAIN_DISPLAY", 1);
            }
        }
        long id = db.insertOrThrow(table(uri), null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri), selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
