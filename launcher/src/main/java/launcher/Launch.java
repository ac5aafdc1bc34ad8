/*
 * The start command shared by all parts (see README and ./run): runs one part under Robolectric
 * the way Android would, with the part's own manifest and resources (its test_config.properties).
 *
 *   --activity CLASS | --service CLASS   the entry component; with neither, the intent is broadcast
 *   --action A, --extra KEY=VALUE        the intent (VALUE: int:N, long:N, bool:B, uri:U, else a string)
 *   --intent URI                         the intent as another run printed it (its component starts)
 *   --setting KEY=VALUE                  a Settings.System value before the start (int when a number)
 *   --with CLASS                         a stand-in from stubs/ started first, through its main
 *   --call METHOD[=ARG]                  after the start, a call on the binder of the part's service, as
 *                                        the app that binds it would (ARG an int when a number; repeatable)
 *   --installed PACKAGE                  another app installed on the device
 *   --provider CLASS=AUTHORITY           a content provider (a stand-in from stubs/) for that authority
 *   --insert URI?COLUMN=VALUE&...        a row added through a provider (a number goes in as one)
 *   --update URI?COLUMN=VALUE&...        the columns set in all rows that the URI names
 *   --storage DIR                        a folder of this machine as the external storage (default: a temporary one)
 *   --storage-free BYTES                 free space on the external storage (default 1 GiB)
 *   --location LAT,LON                   the device's location fix, given once the component runs
 *   --p2p MAC                            a Wi-Fi Direct link: the network connected, and its broadcast
 *                                        naming the peer, sent once the component runs
 *   --picked NAME=MAC                    a peer the Wi-Fi Direct picker returns (connected; repeatable)
 *   --seconds N                          how long the main looper runs (default 5)
 *   --print-settings PREFIX              the Settings.System values left at the end
 *   --png DIR                            where each activity's window is written (default target/launch)
 *
 * The part's services are created first, as a bind or start would create them; activities that
 * the part starts for itself are created too. The app's log, the intents it starts, the
 * broadcasts it sends and, at the end, the notifications it shows are printed.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.common.collect.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    public static void main(String[] args) {
        System.setProperty("launch.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Request.method(Launch.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final WifiP2pDeviceList picked = new WifiP2pDeviceList();
    private int broadcastsShown;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String[] args = System.getProperty("launch.args", "").split("\u0001");
        Intent intent = new Intent();
        String activity = null, service = null, location = null, printSettings = null, p2p = null;
        List<String> calls = new ArrayList<>();
        File png = new File("target/launch");
        int seconds = 5;
        long storageFree = 1L << 30;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--activity": activity = value; break;
                case "--service": service = value; break;
                case "--action": intent.setAction(value); break;
                case "--intent":
                    intent = Intent.parseUri(value, 0);
                    activity = intent.getComponent().getClassName();
                    break;
                case "--storage":
                    ShadowEnvironment.setExternalStorageDirectory(new File(value).getAbsoluteFile().toPath());
                    ShadowEnvironment.setExternalStoragePublicDirectory(new File(value).getAbsoluteFile().toPath());
                    break;
                case "--extra": putExtra(intent, value); break;
                case "--setting": putSetting(app, value); break;
                case "--with":
                    Class.forName(value).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
                    break;
                case "--installed":
                    PackageInfo info = new PackageInfo();
                    info.packageName = value;
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = value;
                    shadowOf(app.getPackageManager()).installPackage(info);
                    break;
                case "--provider":
                    String[] provider = value.split("=");
                    Robolectric.setupContentProvider(Class.forName(provider[0]).asSubclass(ContentProvider.class), provider[1]);
                    break;
                case "--insert":
                case "--update":
                    Uri row = Uri.parse(value);
                    ContentValues values = new ContentValues();
                    for (String column : row.getQueryParameterNames()) {
                        String v = row.getQueryParameter(column);
                        if (v.matches("-?\\d+")) {
                            values.put(column, Long.parseLong(v));
                        } else {
                            values.put(column, v);
                        }
                    }
                    Uri rows = row.buildUpon().clearQuery().build();
                    if (args[i].equals("--insert")) {
                        app.getContentResolver().insert(rows, values);
                    } else {
                        app.getContentResolver().update(rows, values, null, null);
                    }
                    break;
                case "--storage-free": storageFree = Long.parseLong(value); break;
                case "--location": location = value; break;
                case "--p2p": p2p = value; break;
                case "--call": calls.add(value); break;
                case "--picked":
                    WifiP2pDevice peer = new WifiP2pDevice();
                    peer.deviceName = value.substring(0, value.indexOf('='));
                    peer.deviceAddress = value.substring(value.indexOf('=') + 1);
                    peer.primaryDeviceType = "10-0050F204-5";
                    peer.status = WifiP2pDevice.CONNECTED;
                    picked.update(peer);
                    break;
                case "--seconds": seconds = Integer.parseInt(value); break;
                case "--print-settings": printSettings = value; break;
                case "--png": png = new File(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (storageFree >> 12) + 1, (int) (storageFree >> 12), (int) (storageFree >> 12));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (location != null) {
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        }
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            ComponentName component = new ComponentName(app, info.name);
            Service created = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class),
                    new Intent().setComponent(component)).create().get();
            services.put(info.name, created);
            shadowOf(app).setComponentNameAndServiceForBindService(component, created.onBind(new Intent().setComponent(component)));
        }
        NetworkInfo p2pNetwork = ShadowNetworkInfo.newInstance(p2p == null ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, p2p != null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, p2pNetwork);
        if (activity != null) {
            open(intent.setClassName(app, activity));
        } else if (service != null) {
            startService(intent.setClassName(app, service));
        } else if (intent.getAction() != null) {
            app.sendBroadcast(intent);
        }
        step(app);
        for (String call : calls) {
            call(call);
            step(app);
        }
        if (p2p != null) {
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2pNetwork).putExtra("connectedDevAddress", p2p));
            step(app);
        }
        if (location != null) {
            String[] latLon = location.split(",");
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        for (int t = 0; t < seconds * 10; t++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step(app);
        }
        png.mkdirs();
        for (Activity a : activities) {
            File file = new File(png, a.getClass().getSimpleName() + ".png");
            writePng(a.getWindow().getDecorView(), file);
            System.out.println("window of " + a.getClass().getName() + ": " + file);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            File file = new File(png, "dialog.png");
            writePng(dialog.getWindow().getDecorView(), file);
            System.out.println("dialog shown: " + file);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.tickerText == null ? "" : " | " + n.tickerText));
        }
        if (printSettings != null) {
            printSettings(printSettings);
        }
    }

    /** Runs what is due, then creates what the part started for itself and shows its broadcasts. */
    private void step(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity a : new ArrayList<>(activities)) {
            ShadowActivity.IntentForResult asked;
            while ((asked = shadowOf(a).getNextStartedActivityForResult()) != null) {
                if ("android.settings.WIFI_DIRECT_DEVICE_PICKER".equals(asked.intent.getAction())) {
                    System.out.println("start activity: " + asked.intent.toUri(0));
                    shadowOf(a).callOnActivityResult(asked.requestCode, Activity.RESULT_OK,
                            new Intent().putExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList", picked));
                    shadowOf(app).getNextStartedActivity();
                }
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("start activity: " + started.toUri(0));
            Class<?> cls = ownClass(app, started);
            if (cls != null) {
                open(started);
            }
        }
        // The host records a bind among the starts, so a bound service also sees its bind intent here.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("start service: " + started.toUri(0));
            if (ownClass(app, started) != null) {
                startService(started);
            }
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcastsShown < sent.size(); broadcastsShown++) {
            System.out.println("broadcast: " + sent.get(broadcastsShown).toUri(0));
        }
    }

    /** Creates an activity and puts it on top of the running tasks, as Android would. */
    private void open(Intent intent) throws ClassNotFoundException {
        activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(List.of(task));
    }

    /** Calls a method, by name, of the binder that the part's service hands to those binding it. */
    private void call(String call) throws Exception {
        String name = call.contains("=") ? call.substring(0, call.indexOf('=')) : call;
        String arg = call.contains("=") ? call.substring(call.indexOf('=') + 1) : null;
        Service bound = services.values().iterator().next();
        IBinder binder = bound.onBind(new Intent().setComponent(new ComponentName(bound, bound.getClass())));
        for (Method method : binder.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == (arg == null ? 0 : 1)) {
                method.setAccessible(true);
                Object result = arg == null ? method.invoke(binder)
                        : method.invoke(binder, method.getParameterTypes()[0] == int.class ? (Object) Integer.parseInt(arg) : arg);
                System.out.println("call " + call + " = " + result);
                return;
            }
        }
        throw new IllegalArgumentException("no method " + call);
    }

    /** The class of an intent's component when it is the part's own, else null. */
    private static Class<?> ownClass(Context app, Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void startService(Intent intent) {
        services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void putExtra(Intent intent, String keyValue) {
        String key = keyValue.substring(0, keyValue.indexOf('='));
        String value = keyValue.substring(key.length() + 1);
        if (value.startsWith("int:")) {
            intent.putExtra(key, Integer.parseInt(value.substring(4)));
        } else if (value.startsWith("long:")) {
            intent.putExtra(key, Long.parseLong(value.substring(5)));
        } else if (value.startsWith("bool:")) {
            intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
        } else if (value.startsWith("uri:")) {
            intent.putExtra(key, Uri.parse(value.substring(4)));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static void putSetting(Context app, String keyValue) {
        String key = keyValue.substring(0, keyValue.indexOf('='));
        String value = keyValue.substring(key.length() + 1);
        if (value.matches("-?\\d+")) {
            Settings.System.putInt(app.getContentResolver(), key, Integer.parseInt(value));
        } else {
            Settings.System.putString(app.getContentResolver(), key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void printSettings(String prefix) throws Exception {
        Field f = ShadowSettings.ShadowSystem.class.getDeclaredField("settingsByUser");
        f.setAccessible(true);
        for (Map.Entry<String, Optional<Object>> e : ((Table<Integer, String, Optional<Object>>) f.get(null)).row(0).entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                System.out.println("setting " + e.getKey() + " = " + e.getValue().orElse(null));
            }
        }
    }

    /** Draws a view as it shows on the screen into a PNG file. */
    public static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
