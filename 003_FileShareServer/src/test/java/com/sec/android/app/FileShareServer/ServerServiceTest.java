/*
 * Robolectric tests that run ServerService end to end over a loopback socket. Files go in either
 * through FileReceiver, the framework's sending half, or through SlowSender, which writes the wire
 * protocol by hand and stalls mid-file. Results are checked through the saved files, the progress
 * notification (2000), the result notifications (2001, then 2003), session status rows read
 * through DbAdapter, toasts and InboundActivity screens. setUp resets the static session list and
 * picks a free port, tearDown stops the device, and each session test calls start() before
 * sending.
 */
package com.sec.android.app.FileShareServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.media.FileReceiver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received files are expected in this public directory, and its storage statistics are faked
     * for the space check.
     */
    private final File saved = Environment.getExternalStoragePublicDirectory("FileShare");
    private String address;
    private ServerService service;

    @Before
    public void setUp() throws Exception {
        // mWorkingList is static and would otherwise carry sessions from one test into the next,
        // so each test gets a fresh list.
        ReflectionHelpers.setStaticField(ServerService.class, "mWorkingList", new ArrayList<InboundInfo>());
        // Port 0 makes the system pick a free port; the socket closes before the service starts so
        // the service can bind it. The port reaches the service through the "fileshare.port"
        // property and the senders through address.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("fileshare.port", String.valueOf(free.getLocalPort()));
            address = "127.0.0.1:" + free.getLocalPort();
        }
        // Registers plenty of free blocks so sessions are not refused for space.
        // notEnoughSpaceRefusesTheSession overrides this.
        ShadowStatFs.registerStats(saved, 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Stops the device so its listening socket and threads do not outlive the test and
            // clash with the next one's port.
            service.stopFileShareDevice(false);
        }
    }

    /**
     * Polls up to 400 times at 10 ms, about four seconds, idling the main looper each round so
     * posted work such as notifications and broadcasts runs. The final assert fails the test if
     * the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start() throws Exception {
        service = Robolectric.buildService(ServerService.class).create().get();
        service.onStartCommand(new Intent("com.sec.android.app.FileShareServer.SERVICE_START"), 0, 1);
        // Registers this service's binder so activities that bind to ServerService reach this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServerService.class),
                service.onBind(new Intent()));
        // The server is ready only once FileReceiver.ask(address) stops returning null.
        waitFor(() -> FileReceiver.ask(address) != null);
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes follow i*7 truncated to a byte, so a shifted or dropped chunk changes the
            // content comparison; size 0 gives an empty file.
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Sends the files as the other device would, through the framework's sending half. */
    private void send(File... files) {
        // The listeners do nothing: results are observed through notifications and the database
        // instead.
        FileReceiver.ask(address).receive(new ArrayList<>(List.of(files)), "Peer",
                new FileReceiver.IFileReceiverProgressUpdateEventListener() {
                    public void onProgressUpdated(FileReceiver r, String s, long b, long t, File f, ERROR e) { }
                    public void onCompleted(FileReceiver r, String s, File f, ERROR e) { }
                    public void onFailed(FileReceiver r, String s, File f, ERROR e) { }
                }, new FileReceiver.IFileReceiverReceiveResponseListener() {
                    public void onReceiveResponseReceived(FileReceiver r, String s, ArrayList<File> f, String n, ERROR e) { }
                    public void onCancelResponseReceived(FileReceiver r, String s, ERROR e) { }
                });
    }

    /** A sender on the wire that announces one file of 200000 bytes, sends half of it and waits. */
    private class SlowSender {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        SlowSender() throws Exception {
            socket = new Socket("127.0.0.1", Integer.parseInt(address.substring(address.indexOf(':') + 1)));
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // Announcement in order: command, sender name, file count, then name and length of
            // each file.
            out.writeUTF("SEND");
            out.writeUTF("Slow");
            out.writeInt(1);
            out.writeUTF("big.bin");
            out.writeLong(200000);
            out.flush();
            // The service raises the progress notification before it answers, so waiting on it
            // orders the read below.
            waitFor(() -> notification(2000) != null);
            assertEquals("ACCEPT", in.readUTF());
            // The next string is read and ignored.
            in.readUTF();
            // Data goes as a length-prefixed chunk; only 100000 of the 200000 bytes are sent,
            // leaving the session running.
            out.writeInt(100000);
            out.write(new byte[100000]);
            out.flush();
        }
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up under the tag "FileShareServer" and the given id.
        return shadowOf(nm).getNotification("FileShareServer", id);
    }

    private int storedStatus(int inboundId) {
        DbAdapter db = new DbAdapter(app);
        db.open();
        Cursor c = db.queryStatusInfo(inboundId);
        // -1 means no row exists for the id, which the history tests use to detect deletion.
        int status = c.getCount() == 0 ? -1 : c.getInt(c.getColumnIndex("status"));
        c.close();
        db.close();
        return status;
    }

    private static Intent p2p(NetworkInfo.DetailedState state) {
        // isConnected is true only for CONNECTED, the one state that starts the service below.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void aWifiDirectConnectionStartsTheService() {
        app.sendBroadcast(p2p(NetworkInfo.DetailedState.DISCONNECTED));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(p2p(NetworkInfo.DetailedState.CONNECTED));
        shadowOf(getMainLooper()).idle();
        assertEquals(ServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSessionIsReceivedSavedAndRecorded() throws Exception {
        start();
        File sent = file("notes.txt", 200000);
        send(sent);
        waitFor(() -> notification(2001) != null);

        // Byte-for-byte comparison of the sent and saved file.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(saved, "notes.txt").toPath()));
        assertEquals("Files received", notification(2001).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("From Peer", notification(2001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress notification is gone once the result notification is shown.
        assertNull(notification(2000));
        // The first session after a reset gets id 1000.
        assertEquals(InboundInfo.STATUS_COMPLETED, storedStatus(1000));
        // The last broadcast asks the media scanner to scan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(new File(saved, "notes.txt").getPath(), scan.getData().getPath());
    }

    @Test
    public void anEmptyFileIsReceived() throws Exception {
        start();
        send(file("empty.txt", 0));
        waitFor(() -> notification(2001) != null);

        assertTrue(new File(saved, "empty.txt").exists());
        assertEquals(InboundInfo.STATUS_COMPLETED, storedStatus(1000));
    }

    @Test
    public void notEnoughSpaceRefusesTheSession() throws Exception {
        // Ten blocks in total with only one free, far below a 200000-byte file.
        ShadowStatFs.registerStats(saved, 10, 1, 1);
        start();
        send(file("notes.txt", 200000));
        // A refused session shows a toast and no notification, so the toast is what the test waits
        // on.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Not enough memory", ShadowToast.getTextOfLatestToast());
        assertNull(notification(2000));
        assertTrue(!new File(saved, "notes.txt").exists());
    }

    @Test
    public void theResultScreenListsTheFilesAndOpensThem() throws Exception {
        start();
        File picture = new File(app.getCacheDir(), "picture.png");
        // A real 200x100 PNG, so the result list has a decodable picture rather than a type icon.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send(picture);
        waitFor(() -> notification(2001) != null);

        InboundActivity screen = Robolectric.buildActivity(InboundActivity.class,
                shadowOf(notification(2001).contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> ((ListView) screen.findViewById(R.id.receiveFiles_listView)).getChildCount() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.item_complete).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.item_progress).getVisibility());
        assertEquals("1 received", ((TextView) screen.findViewById(R.id.transferInfo_textView)).getText().toString());
        ListView list = screen.findViewById(R.id.receiveFiles_listView);
        View row = list.getChildAt(0);
        assertEquals("picture.png", ((TextView) row.findViewById(R.id.fileName_textView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.border_imageView).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type comes from the extension: png maps to image/png.
        assertEquals("image/png", view.getType());
        assertEquals(new File(saved, "picture.png").getPath(), view.getData().getPath());
    }

    @Test
    public void theProgressScreenCancelsARunningSession() throws Exception {
        start();
        SlowSender sender = new SlowSender();
        assertNotNull(notification(2000).contentView);

        ActivityController<InboundActivity> controller = Robolectric.buildActivity(InboundActivity.class,
                shadowOf(notification(2000).contentIntent).getSavedIntent()).setup();
        InboundActivity screen = controller.get();
        waitFor(() -> screen.findViewById(R.id.item_progress).getVisibility() == View.VISIBLE);
        assertEquals("Slow", ((TextView) screen.findViewById(R.id.senderName_textView1)).getText().toString());
        // two files finish before the list is brought up to date
        List<InboundInfo> working = ReflectionHelpers.getStaticField(ServerService.class, "mWorkingList");
        working.get(0).addFile(new File(saved, "one.txt"));
        working.get(0).addFile(new File(saved, "two.txt"));
        ListView list = screen.findViewById(R.id.receiveFiles_listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Lays out the rows so getChildAt returns views to inspect.
        shadowOf(list).populateItems();
        assertEquals("one.txt", ((TextView) list.getChildAt(0).findViewById(R.id.fileName_textView)).getText().toString());
        assertEquals("two.txt", ((TextView) list.getChildAt(1).findViewById(R.id.fileName_textView)).getText().toString());

        MenuItem cancel = shadowOf(screen).getOptionsMenu().getItem(0);
        assertTrue(cancel.isEnabled());
        // Item 0 of the options menu cancels the running session.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, cancel);
        // Another chunk gives the server something more to read, after which it answers "CANCEL"
        // on the wire.
        sender.out.writeInt(1000);
        sender.out.write(new byte[1000]);
        sender.out.flush();
        assertEquals("CANCEL", sender.in.readUTF());
        waitFor(() -> notification(2001) != null);
        assertEquals("Receiving cancelled", notification(2001).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(InboundInfo.STATUS_CANCELED, storedStatus(1000));
        sender.socket.close();
    }

    @Test
    public void dismissingResultsAndRebootingClearTheHistory() throws Exception {
        start();
        send(file("a.txt", 10));
        waitFor(() -> notification(2001) != null);
        assertEquals(InboundInfo.STATUS_COMPLETED, storedStatus(1000));

        // The result notification's delete intent, fed back as a start command, acts as a
        // dismissal and removes the stored row.
        service.onStartCommand(shadowOf(notification(2001).deleteIntent).getSavedIntent(), 0, 2);
        assertEquals(-1, storedStatus(1000));

        send(file("b.txt", 10));
        // The second session gets id 1001, and its result appears under id 2003.
        waitFor(() -> notification(2003) != null);
        assertEquals(InboundInfo.STATUS_COMPLETED, storedStatus(1001));
        // Boot clears the history and resets both counters: the next session id back to 1000 and
        // the notification count to 0.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(-1, storedStatus(1001));
        assertEquals(1000, app.getSharedPreferences("inboundIdPref", 0).getInt("InboundId", 0));
        assertEquals(0, app.getSharedPreferences("notiCntPref", 0).getInt("notiCnt", -1));
    }

    @Test
    public void aLostConnectionFailsRunningSessionsAndStopsTheDevice() throws Exception {
        start();
        SlowSender sender = new SlowSender();

        // Losing Wi-Fi Direct during a running session fails it, records STATUS_FAILED and stops
        // the server, so ask returns null again.
        app.sendBroadcast(p2p(NetworkInfo.DetailedState.DISCONNECTED));
        waitFor(() -> notification(2001) != null);
        assertEquals("Receiving failed", notification(2001).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(InboundInfo.STATUS_FAILED, storedStatus(1000));
        waitFor(() -> FileReceiver.ask(address) == null);
        // Closing the socket releases the stalled sender.
        sender.socket.close();
    }

    @Test
    public void aListBuiltWithoutASessionShowsItsFiles() throws Exception {
        // An adaptor filled directly with files, with no session behind it, must still render
        // rows.
        InboundListAdaptor adaptor = new InboundListAdaptor(app);
        adaptor.addItem(file("notes.txt", 10));
        View row = adaptor.getView(0, null, new ListView(app));
        assertEquals("notes.txt", ((TextView) row.findViewById(R.id.fileName_textView)).getText().toString());
    }

    @Test
    public void theThumbnailBufferDropsPicturesNotUsedLately() {
        // With the arguments 3 and 1, the third put evicts the picture used least recently: a is
        // recycled and dropped, while b stays and is returned as the same object.
        ThumbnailBuffer buffer = new ThumbnailBuffer(new HashMap<String, Bitmap>(), 3, 1);
        Bitmap a = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        buffer.put("a", a);
        buffer.put("b", b);
        buffer.put("c", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        assertTrue(a.isRecycled());
        assertNull(buffer.get("a"));
        assertSame(b, buffer.get("b"));
    }
}
