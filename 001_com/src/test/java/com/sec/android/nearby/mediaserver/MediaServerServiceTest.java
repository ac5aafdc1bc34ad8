/*
 * Robolectric tests drive MediaServerService through its IMediaServer binder and through real HTTP
 * requests sent to its port on the loopback address. setUp registers a MediaProvider for media
 * rows, picks a free port and puts it in the mediaserver.port system property before creating the
 * service, so every test gets a fresh service on a newly chosen port. Each request runs on a pool
 * thread and may block while the server waits for a dialog answer. Meanwhile the test thread keeps
 * idling the main looper through waitFor, where the server's dialogs, broadcasts and toasts run.
 * Tests then check broadcasts, notifications, started activities, shared preferences and
 * ConfigProvider rows.
 */
package com.sec.android.nearby.mediaserver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;

import com.android.settings.nearby.IMediaServer;
import com.sec.android.allshare.stack.mediaserver.upnp.IConnectionListener;
import com.sec.android.nearby.mediaserver.config.ConfigProvider;
import com.sec.android.nearby.mediaserver.ui.MediaServerAccessDialog;
import com.sec.android.nearby.mediaserver.ui.MediaServerUploadDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import mediastore.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaServerServiceTest {
    /**
     * Every request sends this as its X-MAC header, and the DELETE_ITEMS key in
     * aDeviceAsksAndTheAnswerIsKept is built from it, so the two must match for the entry to be
     * found.
     */
    static final String MAC = "0a:1b:2c:3d:4e:5f";
    /**
     * Bit masks for the shared media types; setSharedMediaType takes their OR, so IMAGES | MUSIC
     * is 0xff00ff, and getSharedMediaType is expected to return that same value.
     */
    static final int IMAGES = 0xff0000, VIDEOS = 0xff00, MUSIC = 0xff;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaServerService> controller;
    private IMediaServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Registers a MediaProvider under the media authority, so the insert helper and the
        // service's MediaStore queries use one provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Binding port 0 makes the system choose a free port; the socket is closed at once so that
        // the service can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // request() connects to this same port, so the service is expected to read the property
        // when it is built on the next line.
        System.setProperty("mediaserver.port", String.valueOf(port));
        controller = Robolectric.buildService(MediaServerService.class).create();
        // The service's onBind result is cast straight to IMediaServer, and the tests call it on
        // the test thread.
        server = (IMediaServer) controller.get().onBind(new Intent());
    }

    /**
     * Polls up to 400 times, each time sleeping 10 ms and advancing the paused main looper by 10
     * ms, so a condition gets about 4 seconds; the final assert fails the test if it never became
     * true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Advancing the looper runs main-thread work the server posted while the test thread
            // waits, such as dialog launches and broadcasts; without it a request waiting on that
            // work would never finish.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** A request from a device on this machine, as curl would send it: the status and the body. */
    private CompletableFuture<String> request(String method, String path, String agent, byte[] body) {
        // supplyAsync without an executor runs on the common fork-join pool, so the blocking HTTP
        // exchange can wait for a dialog answer while the test thread keeps driving the main
        // looper.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
                c.setRequestMethod(method);
                // Requests differ only in User-Agent, which is how the tests present different
                // devices to the server.
                c.setRequestProperty("X-MAC", MAC);
                c.setRequestProperty("User-Agent", agent);
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = c.getResponseCode();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // the body of a 403 is read from getErrorStream instead.
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    in.transferTo(text);
                }
                // The result has the form "200 <body>", which callers match with startsWith; an
                // exception becomes its toString, so a failed connection fails those checks
                // instead of throwing on another thread.
                return status + " " + text;
            } catch (Exception e) {
                return e.toString();
            }
        });
    }

    /**
     * Waits through waitFor rather than join alone, so the main looper keeps running while the
     * server may be waiting on main-thread work before it answers.
     */
    private String answer(CompletableFuture<String> request) throws InterruptedException {
        waitFor(request::isDone);
        return request.join();
    }

    /**
     * Starting is asynchronous: the binder call can return before isServerStarted is true, so this
     * polls it, then drains the looper so the start broadcast and the foreground notification are
     * in place.
     */
    private void start() throws Exception {
        server.startMediaServer();
        waitFor(this::started);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Wraps the binder's checked RemoteException in an AssertionError so the call fits a
     * BooleanSupplier.
     */
    private boolean started() {
        try {
            return server.isServerStarted();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns every broadcast the app has sent so far with this action, in sending order, so index
     * 0 is the first of them and size() counts them.
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
    }

    /**
     * is_music is set only for the song, which lets theChosenMediaAreShared check that audio
     * without it, ring.ogg, is left out of Music.
     */
    private void insert(Uri uri, String path, String title, String mime, boolean music) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.TITLE, title);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        if (music) {
            row.put("is_music", 1);
        }
        app.getContentResolver().insert(uri, row);
    }

    /** Opens the dialog activity that the service started, as Android would. */
    private <T extends android.app.Activity> T openStarted(Class<T> dialog) {
        // Takes the next started activity off the queue, checks that it is the expected dialog
        // class and builds that class from the same intent, so the dialog sees the extras the
        // service put in.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(dialog.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(dialog, started).setup().get();
    }

    @Test
    public void theServerStartsAndStopsThroughTheBinder() throws Exception {
        start();
        // The first SERVER_STATE_CHANGE carries START true; the default of false makes a missing
        // extra fail the check.
        assertTrue(sent("com.android.settings.allshare.SERVER_STATE_CHANGE").get(0).getBooleanExtra("START", false));
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Sharing your media with nearby devices", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        server.stopMediaServer();
        shadowOf(getMainLooper()).idle();
        assertFalse(server.isServerStarted());
        // The second one carries START false; here the default is true for the same reason.
        assertFalse(sent("com.android.settings.allshare.SERVER_STATE_CHANGE").get(1).getBooleanExtra("START", true));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void theChosenMediaAreShared() throws Exception {
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/beach.jpg", "Beach", "image/jpeg", false);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/party.mp4", "Party", "video/mp4", false);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.mp3", "Song", "audio/mpeg", true);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Ringtones/ring.ogg", "Ring", "audio/ogg", false);
        // Access mode "0" lets GET / be answered without an access dialog.
        server.setContentAccessAllowed("0");
        start();

        server.setSharedMediaType(IMAGES | MUSIC);
        // Each setSharedMediaType call is expected to send one SERVER_DB_UPDATE, so waiting for
        // the count to reach 1, and later 2, ensures the shared list is rebuilt before it is
        // fetched.
        waitFor(() -> sent("com.android.settings.allshare.SERVER_DB_UPDATE").size() == 1);
        String shared = answer(request("GET", "/", "Phone/1.0", null));
        assertTrue(shared, shared.startsWith("200 "));
        // Per these assertions, the listing holds tab-separated category, title and MIME type for
        // each item.
        assertTrue(shared.contains("Photos\tBeach\timage/jpeg"));
        assertTrue(shared.contains("Music\tSong\taudio/mpeg"));
        assertFalse(shared.contains("Party"));
        // ring.ogg is audio but lacks is_music, so sharing MUSIC does not include it.
        assertFalse(shared.contains("Ring"));
        assertEquals(IMAGES | MUSIC, server.getSharedMediaType());

        // The mask replaces the earlier one rather than adding to it: with VIDEOS alone, the photo
        // shared before is gone.
        server.setSharedMediaType(VIDEOS);
        waitFor(() -> sent("com.android.settings.allshare.SERVER_DB_UPDATE").size() == 2);
        shared = answer(request("GET", "/", "Phone/1.0", null));
        assertTrue(shared.contains("Videos\tParty"));
        assertFalse(shared.contains("Beach"));
    }

    @Test
    public void nameAndUploadFolderAreKept() throws Exception {
        File folder = new File(app.getCacheDir(), "Nearby");
        // setUploadPath returns the path it was given and creates the folder; getUploadPath gives
        // the path back in absolute form.
        assertEquals(folder.getPath(), server.setUploadPath(folder.getPath()));
        assertTrue(folder.isDirectory());
        assertEquals(folder.getAbsolutePath(), server.getUploadPath());
        assertEquals("Den", server.setMediaServerName("Den"));
        assertEquals("Den", server.getMediaServerName());
    }

    @Test
    public void uploadsFollowThePolicy() throws Exception {
        File folder = new File(app.getCacheDir(), "Nearby");
        server.setUploadPath(folder.getPath());
        server.setContentAccessAllowed("0");
        start();

        // Upload mode "2" refuses uploads, "0" accepts them without asking, and "1", in
        // anAskedUploadIsAllowedRefusedOrTimedOut, asks through MediaServerUploadDialog.
        server.setContentUploadAllowed("2");
        assertFalse(server.isContentUploadAllowed());
        assertTrue(answer(request("PUT", "/upload/a.txt", "Phone/1.0", "a".getBytes())).startsWith("403"));

        server.setContentUploadAllowed("0");
        assertTrue(server.isContentUploadAllowed());
        assertTrue(answer(request("PUT", "/upload/a.txt", "Phone/1.0", "hello".getBytes())).startsWith("201"));
        // The saved file is handed to the media scanner; waiting for its path in the shadow's
        // record ensures the upload has finished before the file and the notification are read.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "a.txt").getAbsolutePath()));
        assertEquals("hello", Files.readString(new File(folder, "a.txt").toPath()));
        // Notification id 0 holds the upload notice, with the file name as its text and a tap
        // intent that opens the saved file with ACTION_VIEW.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("a.txt", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(folder, "a.txt")), open.getData());
    }

    @Test
    public void aDeviceAsksAndTheAnswerIsKept() throws Exception {
        server.setContentAccessAllowed("1");
        start();
        // In access mode "1", an agent starting with SEC_RVF gets 403 here.
        assertTrue(answer(request("GET", "/", "SEC_RVF/1.0", null)).startsWith("403"));

        // This request blocks in the server until the access dialog is answered, so it is started
        // before the test looks for the dialog.
        CompletableFuture<String> asking = request("GET", "/", "Phone/1.0", null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MediaServerAccessDialog dialog = openStarted(MediaServerAccessDialog.class);
        assertEquals("Phone/1.0", dialog.getIntent().getStringExtra("DEVICE"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After Allow, the held request completes with 200 and a toast names the device.
        assertTrue(answer(asking).startsWith("200"));
        assertEquals("Phone/1.0 added to the allowed devices", ShadowToast.getTextOfLatestToast());
        // Allowed devices are kept in the AllshareAcceptList shared preferences, and list_num
        // counts them.
        assertEquals(1, app.getSharedPreferences("AllshareAcceptList", 0).getInt("list_num", 0));

        // A second request from the same device is served, and no new dialog is started, because
        // it is now on the list.
        assertTrue(answer(request("GET", "/", "Phone/1.0", null)).startsWith("200"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The DELETE_ITEMS key is the MAC, then the agent, then *--*; with TYPE true the entry is
        // removed and list_num drops back to 0, and the -1 default makes the check fail if
        // list_num was not written.
        app.sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.DELETE_ITEMS")
                .putExtra("KEY", MAC + "Phone/1.0*--*").putExtra("TYPE", true));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, app.getSharedPreferences("AllshareAcceptList", 0).getInt("list_num", -1));
    }

    @Test
    public void aPhoneWithoutVersionOrADirectLinkWithoutMacIsAnswered() throws Exception {
        server.setContentAccessAllowed("1");
        start();
        // A direct link request with an empty MAC is refused at once: getNow(true) would return
        // true if the decision were still pending, so false proves it completed with false.
        IConnectionListener.ConnectionRequest direct = new IConnectionListener.ConnectionRequest("", "Phone/1.0", "192.168.49.1", 8080);
        controller.get().onConnectionRequest(direct);
        assertFalse(direct.decision.getNow(true));

        // The reply is not awaited; only the dialog's DEVICE extra is checked, which is the agent
        // with its SEC_HHP_ prefix removed.
        request("GET", "/", "SEC_HHP_Galaxy", null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Galaxy", shadowOf(app).getNextStartedActivity().getStringExtra("DEVICE"));
    }

    @Test
    public void aRefusedDeviceStaysRefused() throws Exception {
        server.setContentAccessAllowed("1");
        start();
        CompletableFuture<String> asking = request("GET", "/", "Tablet/2.0", null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        openStarted(MediaServerAccessDialog.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Deny answers the held request with 403 and shows a toast, and the same device's next
        // request also gets 403.
        assertTrue(answer(asking).startsWith("403"));
        assertEquals("Tablet/2.0 added to the devices not allowed", ShadowToast.getTextOfLatestToast());
        assertTrue(answer(request("GET", "/", "Tablet/2.0", null)).startsWith("403"));
    }

    @Test
    public void aDeviceAskedLaterIsAskedAgain() throws Exception {
        server.setContentAccessAllowed("1");
        start();
        request("GET", "/", "Phone/1.0", null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The first dialog intent is taken off the queue unanswered, so the next started activity
        // can only be the second ask.
        shadowOf(app).getNextStartedActivity();
        // After ACCESS_ASK_AGAIN, the looper is advanced 5 seconds so the service's next ask can
        // run; its intent carries ACCESSAGAIN true.
        app.sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.ACCESS_ASK_AGAIN"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent again = shadowOf(app).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("ACCESSAGAIN", false));
    }

    @Test
    public void noMoreThanTenDevicesAreAllowed() throws Exception {
        // Seeds the count at the limit of 10, so allowing one more device only shows a toast and
        // list_num stays at 10.
        app.getSharedPreferences("AllshareAcceptList", 0).edit().putInt("list_num", 10).commit();
        server.setContentAccessAllowed("1");
        start();
        request("GET", "/", "Phone/1.0", null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        openStarted(MediaServerAccessDialog.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Up to 10 devices can be allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(10, app.getSharedPreferences("AllshareAcceptList", 0).getInt("list_num", 0));
    }

    @Test
    public void allowingAllAnswersEveryWaitingDevice() throws Exception {
        server.setContentAccessAllowed("1");
        start();
        // The first request opens the dialog; the other two arrive while it is shown and wait
        // behind it.
        CompletableFuture<String> first = request("GET", "/", "One/1.0", null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CompletableFuture<String> second = request("GET", "/", "Two/1.0", null);
        CompletableFuture<String> third = request("GET", "/", "Three/1.0", null);
        // A real sleep gives the two later requests time to reach the server before access is
        // opened to everyone.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();

        // Switching to mode "0" while requests wait answers all three with 200, without any button
        // being pressed.
        server.setContentAccessAllowed("0");
        assertTrue(answer(first).startsWith("200"));
        assertTrue(answer(second).startsWith("200"));
        assertTrue(answer(third).startsWith("200"));
    }

    @Test
    public void anAskedUploadIsAllowedRefusedOrTimedOut() throws Exception {
        File folder = new File(app.getCacheDir(), "Nearby");
        server.setUploadPath(folder.getPath());
        server.setContentAccessAllowed("0");
        // In upload mode "1", each PUT waits for an answer in MediaServerUploadDialog, a
        // ProgressDialog with positive and negative buttons.
        server.setContentUploadAllowed("1");
        start();

        CompletableFuture<String> upload = request("PUT", "/upload/b.txt", "Phone/1.0", "bee".getBytes());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        openStarted(MediaServerUploadDialog.class);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(answer(upload).startsWith("201"));
        assertArrayEquals("bee".getBytes(), Files.readAllBytes(new File(folder, "b.txt").toPath()));

        upload = request("PUT", "/upload/c.txt", "Phone/1.0", "sea".getBytes());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        openStarted(MediaServerUploadDialog.class);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button refuses the upload with 403.
        assertTrue(answer(upload).startsWith("403"));

        upload = request("PUT", "/upload/d.txt", "Phone/1.0", "dee".getBytes());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // No button is pressed for d.txt; the dialog's count reaching 30 is expected to allow it,
        // as the 201 and the saved file show.
        MediaServerUploadDialog counting = openStarted(MediaServerUploadDialog.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        // A second device's upload arrives while the d.txt dialog is open, so it must wait and be
        // asked about after it.
        CompletableFuture<String> waiting = request("PUT", "/upload/e.txt", "Tablet/1.0", "ee".getBytes());
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        // the dialog's count reaching 30 seconds, as its progress thread reports each second
        Handler ticks = ReflectionHelpers.getField(counting, "mHandler");
        // Message code 3000 with a total of 30 in its bundle goes to the dialog's private
        // mHandler, read by reflection, so no real time has to pass.
        Message thirty = ticks.obtainMessage(3000);
        thirty.getData().putInt("total", 30);
        ticks.sendMessage(thirty);
        assertTrue(answer(upload).startsWith("201"));
        assertTrue(new File(folder, "d.txt").exists());
        // the upload that waited behind it is asked about next
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        openStarted(MediaServerUploadDialog.class);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The queued upload from Tablet/1.0 is accepted once its own dialog's positive button is
        // pressed.
        assertTrue(answer(waiting).startsWith("201"));
    }

    @Test
    public void theReceiverFollowsTheSettingsAndTheNetwork() throws Exception {
        // SET_NEARBY_FLAG with FLAG 1 and SCREEN false is sent, and the launcher is reported as
        // the top task; after that, START_NEARBY_SETTINGS is expected to open NearbySettings.
        app.sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.SET_NEARBY_FLAG").putExtra("FLAG", 1).putExtra("SCREEN", false));
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
        top.topActivity = new android.content.ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        shadowOf(getMainLooper()).idle();

        app.sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.START_NEARBY_SETTINGS"));
        shadowOf(getMainLooper()).idle();
        assertEquals("com.android.settings.nearby.NearbySettings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With AutoDMS false, a STOP sent through another package's context leaves the service
        // running, and only the app's own STOP makes it stop itself.
        Settings.System.putString(app.getContentResolver(), "AutoDMS", "false");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.STOP"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent("com.sec.android.nearby.mediaserver.STOP"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void theConfigProviderKeepsRows() {
        // ConfigProvider is set up under its authority and used through the content resolver with
        // the name and value columns.
        ConfigProvider provider = Robolectric.setupContentProvider(ConfigProvider.class, "com.sec.android.nearby.mediaserver.config");
        ContentValues row = new ContentValues();
        row.put("name", "share_type");
        row.put("value", "1");
        Uri item = app.getContentResolver().insert(ConfigProvider.CONTENT_URI, row);
        // The item URI that insert returns and the table URI give different MIME types, an item
        // type and a directory type.
        assertEquals("vnd.config.cursor.item/config", provider.getType(item));
        assertEquals("vnd.config.cursor.dir/config", provider.getType(ConfigProvider.CONTENT_URI));

        row.put("value", "2");
        // An update through the item URI changes exactly one row, and a query on that URI reads
        // the new value back.
        assertEquals(1, app.getContentResolver().update(item, row, null, null));
        try (Cursor c = app.getContentResolver().query(item, new String[] {"value"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2", c.getString(0));
        }
        // A delete selected by name=? with share_type removes the one row, and the table query
        // then returns nothing.
        assertEquals(1, app.getContentResolver().delete(ConfigProvider.CONTENT_URI, "name=?", new String[] {"share_type"}));
        try (Cursor c = app.getContentResolver().query(ConfigProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
