/*
 * The start command shared by all parts (see README and ./run): runs one part under Robolectric
 * the way Android would, with the part's own manifest and resources (its test_config.properties).
 *
 * Before the start:
 *   --activity CLASS | --service CLASS   the entry component; with neither, the intent is broadcast
 *   --action A, --extra KEY=VALUE        the intent (VALUE: int:N, long:N, float:F, bool:B, uri:U, else a
 *                                        string; a second uri: for the same KEY makes a list)
 *   --intent URI                         the intent as another run printed it (its component starts)
 *   --setting KEY=VALUE                  a Settings.System value before the start (int, or long beyond an
 *                                        int, when a number)
 *   --with CLASS                         a stand-in from stubs/ started first, through its main
 *   --installed PACKAGE                  another app installed on the device
 *   --provider CLASS=AUTHORITY           a content provider (a stand-in from stubs/) for that authority
 *   --insert URI?COLUMN=VALUE&...        a row added through a provider (a number goes in as one)
 *   --update URI?COLUMN=VALUE&...        the columns set in all rows that the URI names
 *   --storage DIR                        a folder of this machine as the external storage (default: a temporary one)
 *   --storage-free BYTES                 free space on the external storage (default 1 GiB)
 *   --qualifiers Q                       the device's qualifiers as Robolectric takes them (e.g. de, land)
 *   --top PACKAGE/CLASS                  another app's activity on top of the running tasks
 *   --no-capture                         the device's policy refuses screen capture
 *   --location LAT,LON                   the device's location fix, given once the component runs and
 *                                        each second again while the part listens for locations
 *   --p2p MAC                            a Wi-Fi Direct link: the network connected, and its sticky broadcast
 *                                        naming the peer, sent before the component starts
 *   --picked NAME=MAC                    a peer the Wi-Fi Direct picker returns (connected; repeatable)
 *   --seconds N                          how long the main looper runs at the end (default 5)
 *   --print-settings PREFIX              the Settings.System values left at the end
 *   --png DIR                            where each activity's window is written (default target/launch)
 *
 * Steps after the start, in the order given, each followed by running what is due:
 *   --click TEXT                         taps the view of the front window (a shown dialog or popup, else
 *                                        the top activity) whose id name or shown text (or, for an icon,
 *                                        description) is TEXT; a row of a list is tapped as a list item
 *   --menu ID                            the options-menu item of that id name on the top activity
 *   --back                               Back: closes a shown dialog, else goes to the top activity
 *   --touch ID:X,Y X,Y ...               a stroke on that view: down at the first point, a move to each
 *                                        next point 10 ms later, up at the last
 *   --broadcast ACTION[?KEY=VALUE&...]   a broadcast, extras in --extra's forms
 *   --wait N                             the looper runs N seconds
 *   --notification TEXT | --dismiss TEXT the content / delete intent of the shown notification whose
 *                                        title or text holds TEXT, as tapping / swiping it away would
 *   --network wifi|none|connecting       Wi-Fi comes up, goes, or is joining a network (CONNECTING, not yet
 *                                        connected), with its broadcasts
 *   --p2p-lost                           the Wi-Fi Direct link drops, with its broadcast
 *   --call METHOD[=ARG]                  a call on the binder of the part's service, as the app that binds
 *                                        it would, else on the top activity, as the home screen calls a
 *                                        widget (ARG an int when a number)
 *   --query URI | --delete URI           prints the provider's type and rows for URI / deletes them
 *
 * The part's services are created first, as a bind or start would create them; activities that
 * the part starts for itself are created too, and destroyed when they finish. The running tasks
 * hold the home screen's task under the part's activities; the device's SIM is ready. The app's log, the intents it starts,
 * the broadcasts it sends and the toasts it shows are printed as they come; at the end, the
 * notifications it shows (with the texts of their own layouts).
 *
 * The device's time: its uptime (which Handler delays and the looper go by) stands still while the
 * launcher sets the device up, and from the part's start on moves with this machine's wall clock,
 * which the app reads as the time of day: each read of it (SystemClock) brings it up to the wall
 * clock, while the app's code runs too. The looper runs what is due every 100 ms, after each step,
 * and for --wait and --seconds, that many seconds of the wall clock.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = Launch.DeviceClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /** The device's clock: once started, each read of its uptime brings it up to the wall clock. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class DeviceClock extends ShadowPausedSystemClock {
        /** The wall clock's time at uptime 0, once the part has started. */
        private static Long bootTime;

        static void start() {
            bootTime = System.currentTimeMillis() - ShadowPausedSystemClock.uptimeMillis();
        }

        /** Brings the uptime (and the time since boot) up to the wall clock, once the part has started. */
        private static void catchUp() {
            if (bootTime != null) {
                setCurrentTimeMillis(System.currentTimeMillis() - bootTime);
            }
        }

        @Implementation
        protected static long uptimeMillis() {
            catchUp();
            return ShadowPausedSystemClock.uptimeMillis();
        }

        @Implementation
        protected static long uptimeNanos() {
            catchUp();
            return ShadowPausedSystemClock.uptimeNanos();
        }

        @Implementation
        protected static long elapsedRealtime() {
            catchUp();
            return ShadowPausedSystemClock.elapsedRealtime();
        }

        @Implementation
        protected static long elapsedRealtimeNanos() {
            catchUp();
            return ShadowPausedSystemClock.elapsedRealtimeNanos();
        }
    }

    public static void main(String[] args) {
        System.setProperty("launch.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Request.method(Launch.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A step after the start. */
    private interface Step {
        void run() throws Exception;
    }

    private static final ComponentName HOME = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The running tasks' top activities, the front one first; the home screen's is last. */
    private final List<ComponentName> tasks = new ArrayList<>(List.of(HOME));
    private final Map<String, Service> services = new HashMap<>();
    private final WifiP2pDeviceList picked = new WifiP2pDeviceList();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private Location fix;
    private int broadcastsShown;
    private int toastsShown;
    private int bindsSeen;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String[] args = System.getProperty("launch.args", "").split("\u0001");
        Intent intent = new Intent();
        String activity = null, service = null, location = null, printSettings = null, p2p = null;
        List<Step> steps = new ArrayList<>();
        File png = new File("target/launch");
        int seconds = 5;
        long storageFree = 1L << 30;
        publishTasks();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--back": steps.add(this::back); continue;
                case "--p2p-lost": steps.add(() -> p2pLink(null)); continue;
                case "--no-capture":
                    shadowOf(app).setSystemService("enterprise_policy", new EnterpriseDeviceManager(new RestrictionPolicy(false)));
                    continue;
                default: break;
            }
            String value = args[++i];
            switch (args[i - 1]) {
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
                    if (args[i - 1].equals("--insert")) {
                        app.getContentResolver().insert(rows, values);
                    } else {
                        app.getContentResolver().update(rows, values, null, null);
                    }
                    break;
                case "--storage-free": storageFree = Long.parseLong(value); break;
                case "--qualifiers": RuntimeEnvironment.setQualifiers(value); break;
                case "--top":
                    tasks.add(0, ComponentName.unflattenFromString(value));
                    publishTasks();
                    break;
                case "--location": location = value; break;
                case "--p2p": p2p = value; break;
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
                case "--click": steps.add(() -> click(value)); break;
                case "--menu": steps.add(() -> shadowOf(top()).clickMenuItem(idOf(value))); break;
                case "--touch":
                    StringBuilder stroke = new StringBuilder(value);
                    while (i + 1 < args.length && args[i + 1].matches("-?[\\d.]+,-?[\\d.]+")) {
                        stroke.append(' ').append(args[++i]);
                    }
                    steps.add(() -> stroke(stroke.toString()));
                    break;
                case "--broadcast":
                    Intent broadcast = new Intent(value.split("\\?")[0]);
                    if (value.contains("?")) {
                        for (String extra : value.substring(value.indexOf('?') + 1).split("&")) {
                            putExtra(broadcast, extra);
                        }
                    }
                    steps.add(() -> app.sendBroadcast(broadcast));
                    break;
                case "--wait": steps.add(() -> runFor(Integer.parseInt(value))); break;
                case "--notification": steps.add(() -> notification(value, true)); break;
                case "--dismiss": steps.add(() -> notification(value, false)); break;
                case "--network": steps.add(() -> wifi(value.equals("wifi") ? NetworkInfo.State.CONNECTED
                        : value.equals("connecting") ? NetworkInfo.State.CONNECTING : NetworkInfo.State.DISCONNECTED)); break;
                case "--call": steps.add(() -> call(value)); break;
                case "--query": steps.add(() -> query(value)); break;
                case "--delete":
                    steps.add(() -> System.out.println("deleted " + app.getContentResolver().delete(Uri.parse(value), null, null) + " from " + value));
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (storageFree >> 12) + 1, (int) (storageFree >> 12), (int) (storageFree >> 12));
        if (location != null) {
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        }
        DeviceClock.start();
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            ComponentName component = new ComponentName(app, info.name);
            Service created = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class),
                    new Intent().setComponent(component)).create().get();
            services.put(info.name, created);
            shadowOf(app).setComponentNameAndServiceForBindService(component, created.onBind(new Intent().setComponent(component)));
        }
        if (p2p != null) {
            p2pLink(p2p);
        } else {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, p2pNetwork(false));
        }
        if (activity != null) {
            open(intent.setClassName(app, activity));
        } else if (service != null) {
            startService(intent.setClassName(app, service));
        } else if (intent.getAction() != null) {
            app.sendBroadcast(intent);
        }
        step();
        if (location != null) {
            String[] latLon = location.split(",");
            fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        for (Step s : steps) {
            s.run();
            tick();
        }
        runFor(seconds);
        png.mkdirs();
        for (ActivityController<? extends Activity> a : activities) {
            File file = new File(png, a.get().getClass().getSimpleName() + ".png");
            writePng(a.get().getWindow().getDecorView(), file);
            System.out.println("window of " + a.get().getClass().getName() + ": " + file);
        }
        Dialog dialog = frontDialog();
        if (dialog != null) {
            File file = new File(png, "dialog.png");
            writePng(dialog.getWindow().getDecorView(), file);
            System.out.println("dialog shown: " + file);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + String.join(" | ", texts(n)));
        }
        if (printSettings != null) {
            printSettings(printSettings);
        }
    }

    /** Runs the main looper for that many seconds of the wall clock, as the device's time passes. */
    private void runFor(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (long nextFix = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            tick();
            if (fix != null && System.currentTimeMillis() >= nextFix && !shadowOf(lm).getLocationUpdateListeners().isEmpty()) {
                nextFix += 1000;
                fix.setTime(System.currentTimeMillis());
                shadowOf(lm).simulateLocation(fix);
            }
        }
    }

    private void tick() throws Exception {
        Thread.sleep(100);
        step();
    }

    /** Runs what is due, then creates what the part started for itself and shows what it sent. */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            ShadowActivity.IntentForResult asked;
            while ((asked = shadowOf(a.get()).getNextStartedActivityForResult()) != null) {
                if ("android.settings.WIFI_DIRECT_DEVICE_PICKER".equals(asked.intent.getAction())) {
                    System.out.println("start activity: " + asked.intent.toUri(0));
                    shadowOf(a.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK,
                            new Intent().putExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList", picked));
                    shadowOf(app).getNextStartedActivity();
                }
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("start activity: " + started.toUri(0));
            Intent offered = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (offered != null) {
                System.out.println("  offering: " + offered.toUri(0) + " (type " + offered.resolveType(app) + ")");
            }
            if (ownClass(started) != null) {
                open(started);
            }
        }
        // The host records a bind among the starts; the binds come after the starts of the same turn,
        // as an activity starts its service before it binds it.
        List<Intent> starts = new ArrayList<>();
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            starts.add(started);
        }
        int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size() - bindsSeen;
        bindsSeen += binds;
        for (int k = 0; k < starts.size(); k++) {
            boolean bind = k >= starts.size() - binds;
            System.out.println((bind ? "bind service: " : "start service: ") + starts.get(k).toUri(0));
            if (!bind && ownClass(starts.get(k)) != null) {
                startService(starts.get(k));
            }
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcastsShown < sent.size(); broadcastsShown++) {
            System.out.println("broadcast: " + sent.get(broadcastsShown).toUri(0));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            if (a.get().isFinishing()) {
                activities.remove(a);
                if (activities.stream().noneMatch(other -> other.get().getComponentName().equals(a.get().getComponentName()))) {
                    tasks.remove(a.get().getComponentName());
                    publishTasks();
                }
                a.pause().stop().destroy();
                System.out.println("finished activity: " + a.get().getClass().getName());
            }
        }
    }

    /** Creates an activity and puts it on top of the running tasks, as Android would. */
    private void open(Intent intent) throws ClassNotFoundException {
        activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup());
        tasks.remove(intent.getComponent());
        tasks.add(0, intent.getComponent());
        publishTasks();
    }

    private void publishTasks() {
        List<ActivityManager.RunningTaskInfo> running = new ArrayList<>();
        for (ComponentName top : tasks) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top;
            running.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(running);
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** The dialog shown last and still showing, of an activity that has not finished. */
    private Dialog frontDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && !(owner instanceof Activity && ((Activity) owner).isFinishing())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Back closes a shown dialog, else goes to the top activity. */
    private void back() {
        Dialog dialog = frontDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
    }

    /** The front window: a shown dialog or popup, else the top activity's. */
    private View frontWindow() {
        Dialog dialog = frontDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView().getRootView();
        }
        return top().getWindow().getDecorView();
    }

    /** The shown view whose id name or text is name, the front one first. */
    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 != 0 && name.equals(view.getResources().getResourceEntryName(view.getId()));
        // an icon without its text, such as an action bar's, goes by its description
        CharSequence text = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        return named || name.contentEquals(text == null ? "" : text) ? view : null;
    }

    private int idOf(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * A tap in the middle of the view, as a finger gives it to the window; a row of a list is tapped
     * as its item, unless the view is a control of its own in the row.
     */
    private void click(String name) throws Exception {
        View view = find(frontWindow(), name);
        if (view == null) {
            List<String> shown = new ArrayList<>();
            collectTexts(frontWindow(), shown);
            throw new IllegalArgumentException("no view " + name + " shown; the front window shows " + shown);
        }
        for (View row = view; row.getParent() instanceof View && !row.isClickable(); row = (View) row.getParent()) {
            if (row.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f});
    }

    /** --touch ID:X,Y X,Y ...: the points are on that view. */
    private void stroke(String stroke) throws Exception {
        View view = find(frontWindow(), stroke.substring(0, stroke.indexOf(':')));
        String[] points = stroke.substring(stroke.indexOf(':') + 1).trim().split("\\s+");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float[] xy = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = at[0] + Float.parseFloat(points[i].split(",")[0]);
            xy[2 * i + 1] = at[1] + Float.parseFloat(points[i].split(",")[1]);
        }
        touch(view.getRootView(), xy);
    }

    /** A finger down at the first point, moving to each next one 10 ms later, up at the last (a tap: at once). */
    private static void touch(View window, float[] xy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        int last = Math.max(xy.length / 2 - 1, 1);
        MotionEvent.PointerProperties[] finger = {new MotionEvent.PointerProperties()};
        finger[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
            at[0].x = xy[2 * Math.min(i, xy.length / 2 - 1)];
            at[0].y = xy[2 * Math.min(i, xy.length / 2 - 1) + 1];
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, finger, at, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0));
            if (xy.length > 2 || i == last) { // a tap is down and up before a list under it is laid out anew
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The title, text and ticker of a notification, and the texts that its own layout shows. */
    private List<String> texts(Notification n) {
        List<String> texts = new ArrayList<>();
        for (CharSequence text : new CharSequence[] {n.extras.getCharSequence(Notification.EXTRA_TITLE),
                n.extras.getCharSequence(Notification.EXTRA_TEXT), n.tickerText}) {
            if (text != null) {
                texts.add(text.toString());
            }
        }
        if (n.contentView != null && n.contentView.getLayoutId() >>> 24 == 0x7f) {
            collectTexts(n.contentView.apply(app, new FrameLayout(app)), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps (content) or swipes away (delete) the shown notification that holds text. */
    private void notification(String text, boolean tap) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            Notification n = shown.getNotification();
            List<String> texts = texts(n);
            if (texts.stream().anyMatch(t -> t.contains(text))) {
                PendingIntent sent = tap ? n.contentIntent : n.deleteIntent;
                System.out.println((tap ? "tap" : "dismiss") + " notification: " + String.join(" | ", texts));
                if (!tap || (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    nm.cancel(shown.getTag(), shown.getId());
                }
                if (sent != null) {
                    sent.send();
                }
                return;
            }
        }
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            shown.add(String.join(" | ", texts(n.getNotification())));
        }
        throw new IllegalArgumentException("no notification holds " + text + "; shown: " + shown);
    }

    private static NetworkInfo p2pNetwork(boolean up) {
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, up);
    }

    /** The Wi-Fi Direct link to peer comes up, or with null drops, and Android says so (sticky: a receiver registered later gets it as it registers). */
    private void p2pLink(String peer) {
        NetworkInfo network = p2pNetwork(peer != null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, network);
        Intent changed = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network);
        app.sendStickyBroadcast(peer == null ? changed : changed.putExtra("connectedDevAddress", peer));
    }

    /** Wi-Fi comes up, goes or joins a network: the state the connectivity manager reports, and Android's broadcasts. */
    private void wifi(NetworkInfo.State state) {
        boolean up = state == NetworkInfo.State.CONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        if (state == NetworkInfo.State.CONNECTING) {
            return; // not yet a change of connectivity
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    /**
     * Calls a method, by name, of the binder that the part's service hands to those binding it;
     * failing that, of the top activity, as the home screen calls a widget.
     */
    private void call(String call) throws Exception {
        String name = call.contains("=") ? call.substring(0, call.indexOf('=')) : call;
        String arg = call.contains("=") ? call.substring(call.indexOf('=') + 1) : null;
        List<Object> targets = new ArrayList<>();
        for (Service bound : services.values()) {
            targets.add(bound.onBind(new Intent().setComponent(new ComponentName(bound, bound.getClass()))));
        }
        if (!activities.isEmpty()) {
            targets.add(top());
        }
        for (Object target : targets) {
            for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == (arg == null ? 0 : 1)) {
                    method.setAccessible(true);
                    Object result = arg == null ? method.invoke(target)
                            : method.invoke(target, method.getParameterTypes()[0] == int.class ? (Object) Integer.parseInt(arg) : arg);
                    System.out.println("call " + call + " = " + result);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no method " + call);
    }

    private void query(String uri) {
        System.out.println("type of " + uri + ": " + app.getContentResolver().getType(Uri.parse(uri)));
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                System.out.println("row: " + row);
            }
        }
    }

    /** The class of an intent's component when it is the part's own, else null. */
    private Class<?> ownClass(Intent intent) {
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
        } else if (value.startsWith("float:")) {
            intent.putExtra(key, Float.parseFloat(value.substring(6)));
        } else if (value.startsWith("bool:")) {
            intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
        } else if (value.startsWith("uri:")) {
            Uri uri = Uri.parse(value.substring(4));
            Object given = intent.getExtras() == null ? null : intent.getExtras().get(key);
            if (given == null) {
                intent.putExtra(key, uri);
            } else {
                // a second uri for the same key: a list of them, as a share of several files has
                ArrayList<Parcelable> list = given instanceof ArrayList ? intent.getParcelableArrayListExtra(key) : new ArrayList<>(List.of((Uri) given));
                list.add(uri);
                intent.putParcelableArrayListExtra(key, list);
            }
        } else {
            intent.putExtra(key, value);
        }
    }

    private static void putSetting(Context app, String keyValue) {
        String key = keyValue.substring(0, keyValue.indexOf('='));
        String value = keyValue.substring(key.length() + 1);
        if (value.matches("-?\\d+")) {
            long number = Long.parseLong(value);
            if (number == (int) number) {
                Settings.System.putInt(app.getContentResolver(), key, (int) number);
            } else {
                Settings.System.putLong(app.getContentResolver(), key, number);
            }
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
