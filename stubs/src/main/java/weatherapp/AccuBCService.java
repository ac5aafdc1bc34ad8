/*
 * Stand-in for the companion weather app's network receiver (its service.AccuBCService), which
 * does the network work of the weather clock (005) and answers it by broadcast:
 *   PERFORM_NETWORK_ACCESS  fetches the weather of LOCATION in the scale SCALESETTING (1 Celsius,
 *                           0 Fahrenheit) from the weather server at the system property
 *                           weather.base (as for 004) and answers ACTION_PERFORM_NETWORK_ACCESS_RESPONCE
 *                           with the request's extras, the status code RCODE (0: the server could
 *                           not be reached), RSTATUS, the body RBODY and NETWORK_CONNECTED; with the
 *                           device's active network not connected it asks the server nothing and
 *                           answers RCODE 0, as the app can't reach the server then;
 *   MYCURRENTLOCATION       answers GET_CURRENT_LOCATION_START, waits for the device's network
 *                           location fix, looks its city up on the server, stores it in the app's
 *                           provider (which fetches its weather) as the current-location city and answers
 *                           GET_CURRENT_LOCATION_OK; no location provider gives ..._PROVIDER_ERR,
 *                           no fix within 30 s ..._ERROR, a failed request ..._NETWORK_FAILED and
 *                           an answer it can't read ..._EXCEPTION;
 *   ACTION_STOP_THREAD      drops a location request that still waits.
 * WeatherAppProvider registers it when the app's provider starts.
 */
package weatherapp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AccuBCService extends BroadcastReceiver {
    static final String ACTION = "com.sec.android.widgetapp.ap.hero.accuweather.action.";
    private static final String[] CURRENT = {"cityId:current"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener waiting;

    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PERFORM_NETWORK_ACCESS", "MYCURRENTLOCATION", "ACTION_STOP_THREAD"}) {
            filter.addAction(ACTION + action);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring(ACTION.length());
        if (action.equals("PERFORM_NETWORK_ACCESS")) {
            NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            boolean connected = network != null && network.isConnected();
            Intent answer = connected ? fetch("weather-data.asp?metric=" + intent.getIntExtra("SCALESETTING", 1) + "&location="
                    + Uri.encode(intent.getStringExtra("LOCATION"))) : new Intent().putExtra("RCODE", 0).putExtra("RSTATUS", "no network");
            context.sendBroadcast(answer.setAction(ACTION + "ACTION_PERFORM_NETWORK_ACCESS_RESPONCE").putExtras(intent)
                    .putExtra("NETWORK_CONNECTED", connected));
        } else if (action.equals("MYCURRENTLOCATION")) {
            stop(context);
            context.sendBroadcast(new Intent(ACTION + "GET_CURRENT_LOCATION_START"));
            LocationManager lm = context.getSystemService(LocationManager.class);
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                context.sendBroadcast(new Intent(ACTION + "GET_CURRENT_LOCATION_PROVIDER_ERR"));
                return;
            }
            waiting = location -> {
                stop(context);
                context.sendBroadcast(new Intent(ACTION + store(context, location)));
            };
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, waiting, Looper.getMainLooper());
            handler.postDelayed(() -> {
                stop(context);
                context.sendBroadcast(new Intent(ACTION + "GET_CURRENT_LOCATION_ERROR"));
            }, 30000);
        } else {
            stop(context);
        }
    }

    private void stop(Context context) {
        handler.removeCallbacksAndMessages(null);
        if (waiting != null) {
            context.getSystemService(LocationManager.class).removeUpdates(waiting);
            waiting = null;
        }
    }

    /** Looks up the city at the location and stores it with its weather; names the answer to send. */
    private static String store(Context context, Location location) {
        Intent city = fetch("city-find.asp?returnGeoPosition=1&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude());
        if (city.getIntExtra("RCODE", 0) != 200) {
            return "GET_CURRENT_LOCATION_NETWORK_FAILED";
        }
        try {
            Element found = (Element) parse(city).getElementsByTagName("location").item(0);
            ContentValues row = new ContentValues();
            row.put("NAME", found.getAttribute("city"));
            row.put("STATE", found.getAttribute("state"));
            row.put("LOCATION", CURRENT[0]);
            row.put("REAL_LOCATION", found.getAttribute("location"));
            row.put("LATITUDE", found.getAttribute("latitude"));
            row.put("LONGITUDE", found.getAttribute("longitude"));
            Uri list = Uri.parse("content://com.sec.android.widgetapp.ap.hero.accuweather/list");
            context.getContentResolver().delete(list, "LOCATION=?", CURRENT);
            context.getContentResolver().insert(list, row);
            return "GET_CURRENT_LOCATION_OK";
        } catch (IllegalStateException e) {
            return "GET_CURRENT_LOCATION_NETWORK_FAILED";
        } catch (RuntimeException e) {
            return "GET_CURRENT_LOCATION_EXCEPTION";
        }
    }

    /** A city's details row: its weather now, in the scale given (1 Celsius, 0 Fahrenheit); IllegalStateException when the server doesn't give it. */
    static ContentValues weather(String code, long scale) {
        Intent answer = fetch("weather-data.asp?metric=" + scale + "&location=" + Uri.encode(code));
        if (answer.getIntExtra("RCODE", 0) != 200) {
            throw new IllegalStateException("no weather for " + code + ": " + answer.getStringExtra("RSTATUS"));
        }
        Document weather = parse(answer);
        double offset = Double.parseDouble(text(weather, "currentGmtOffset"));
        Element sun = (Element) weather.getElementsByTagName("sun").item(0);
        ContentValues details = new ContentValues();
        details.put("TEMP_SCALE", scale);
        details.put("TODAY_DATE", String.valueOf(System.currentTimeMillis()));
        details.put("UPDATE_DATE", String.valueOf(System.currentTimeMillis()));
        details.put("TODAY_TEMP", text(weather, "temperature"));
        details.put("TODAY_HIGH_TEMP", text(weather, "hightemperature"));
        details.put("TODAY_LOW_TEMP", text(weather, "lowtemperature"));
        details.put("TODAY_ICON_NUM", text(weather, "weathericon"));
        details.put("TODAY_WEATHER_TEXT", text(weather, "weathertext"));
        details.put("TIMEZONE", String.format("GMT%s%d:%02d", offset < 0 ? "-" : "+", (int) Math.abs(offset), Math.round(Math.abs(offset) % 1 * 60)));
        details.put("TODAY_SUNRISE_TIME", sun.getAttribute("rise"));
        details.put("TODAY_SUNSET_TIME", sun.getAttribute("set"));
        return details;
    }

    /** The server's answer to a request: RCODE, RSTATUS and RBODY; RCODE 0 when it can't be reached. */
    private static Intent fetch(String request) {
        Intent answer = new Intent();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("weather.base") + "/widget/samsungmobile/" + request).openConnection();
            answer.putExtra("RCODE", c.getResponseCode()).putExtra("RSTATUS", c.getResponseMessage());
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                answer.putExtra("RBODY", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            answer.putExtra("RCODE", 0).putExtra("RSTATUS", e.toString());
        }
        return answer;
    }

    private static Document parse(Intent answer) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(answer.getStringExtra("RBODY").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable answer", e);
        }
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).item(0).getTextContent();
    }
}
