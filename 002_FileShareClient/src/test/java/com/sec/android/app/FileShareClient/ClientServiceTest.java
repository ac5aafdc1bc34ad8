/*
 * Robolectric tests send files through ClientService from end to end. share() opens
 * DeviceSelectActivity with a share intent and answers its Wi-Fi Direct picker; the service then
 * creates an Outbound job for the chosen peers, and each Receiver's status changes as the transfer
 * runs. setUp resets the service's static job id, job list and notification count, routes
 * bindService to the real service and reports a connected Wi-Fi P2P network. It also points the
 * fileshare.* system properties at a free loopback port and the peer's MAC. Depending on the test,
 * the receiving side is the framework's FileShareDevice writing into inbox, a socket the test
 * answers by hand, or nothing when fileshare.receivers is empty.
 */
package com.sec.android.app.FileShareClient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.stack.fileshare.device.FileShareDevice;
import com.sec.android.allshare.stack.fileshare.device.Session;
import com.sec.android.allshare.stack.fileshare.device.SessionManager;
import com.sec.android.allshare.stack.fileshare.device.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import contacts.ContactsProvider;
import mediastore.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {
    /**
     * Used as the picked device's address, as fileshare.mac and as connectedDevAddress in the
     * connection broadcasts.
     */
    static final String PEER = "02:00:00:00:00:07";

    private final Application app = RuntimeEnvironment.getApplication();
    private ClientService service;
    private File inbox;
    private int port;

    @Before
    public void setUp() throws Exception {
        // ID and mListOutbound are static and outlive each service instance, so they are reset
        // here; starting ID at 1000 is what getOutbound(1000) in the tests relies on.
        ReflectionHelpers.setStaticField(ClientService.class, "ID", 1000);
        ReflectionHelpers.setStaticField(ClientService.class, "mListOutbound", new ArrayList<Outbound>());
        ClientService.mNotiCnt = 0;
        service = Robolectric.buildService(ClientService.class).create().get();
        // Makes bindService calls from activities such as OutboundActivity receive this service's
        // binder, so the screen and the test see the same job list.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class), service.onBind(new Intent()));
        // Reports the Wi-Fi Direct network as connected for the whole test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, true));
        inbox = new File(app.getCacheDir(), "inbox");
        inbox.mkdirs();
        // Port 0 makes the system choose a free port; closing the socket at once frees that number
        // for the peer or for the test's own ServerSocket.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // fileshare.receivers names the host:port to contact; tests that need no answering peer
        // set it empty, so the receiver keeps waiting until it is cancelled, disconnected or times
        // out.
        System.setProperty("fileshare.receivers", "127.0.0.1:" + port);
        System.setProperty("fileshare.mac", PEER);
        System.setProperty("fileshare.port", String.valueOf(port));
    }

    /**
     * Up to 400 rounds of a 10 ms sleep and a looper drain, about 4 seconds; idle runs only tasks
     * already due and does not move the looper's clock, so delayed timeouts in the service do not
     * fire while waiting.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The peer: the framework's receiving half, accepting every session into inbox. */
    private FileShareDevice peer() {
        // Sets up the receiving device named Peer; its session listener accepts every new session
        // at once, so transfers need no answer from the test.
        FileShareDevice device = new FileShareDevice(app);
        device.initailize(0, 0, "Peer");
        device.setDeviceEventListener(getMainLooper(), new FileShareDevice.IDeviceEvent() {
            public void onStart(boolean result) { }
            public void onStop(boolean result) { }
        });
        device.setSessionEventListener(getMainLooper(), new SessionManager.ISessionEvent() {
            public void onNewSessionRequest(Session s) { device.acceptSession(s.getID()); }
            public void onSessionCancel(Session s, boolean byClient) { }
            public void onSessionClose(Session s) { }
            public void onSessionTransportError(Session s, Transport t, Exception e) { }
            public void onSessionTransportStart(Session s, Transport t) { }
            public void onSessionTransportProgress(Session s, Transport t) { }
            public void onSessionTransportFinish(Session s, Transport t) { }
        });
        device.start();
        // The upload path is set after start(), and received files arrive in inbox under their own
        // names.
        device.setUploadPath(inbox);
        return device;
    }

    /** Shares as another app would, and answers the Wi-Fi Direct picker with the peer (and the others named). */
    private DeviceSelectActivity share(Intent intent, String... others) {
        // The activity is built and resumed with the share intent, then expected to launch the
        // Wi-Fi Direct picker for a result.
        DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class, intent).setup().get();
        WifiP2pDeviceList picked = new WifiP2pDeviceList();
        List<String> addresses = new ArrayList<>(List.of(others));
        addresses.add(PEER);
        for (String address : addresses) {
            WifiP2pDevice device = new WifiP2pDevice();
            // The peer's entry is named Peer, and each extra address is used as its own device
            // name.
            device.deviceName = address.equals(PEER) ? "Peer" : address;
            device.deviceAddress = address;
            device.primaryDeviceType = "10-0050F204-5";
            // Every entry is reported CONNECTED, so the service can start sending without waiting
            // for a link.
            device.status = WifiP2pDevice.CONNECTED;
            picked.update(device);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("android.settings.WIFI_DIRECT_DEVICE_PICKER", shadowOf(select).getNextStartedActivityForResult().intent.getAction());
        // Result code -1 is Activity.RESULT_OK, and the picked list travels under the settings
        // picker's extra key.
        shadowOf(select).receiveResult(new Intent("android.settings.WIFI_DIRECT_DEVICE_PICKER").addCategory(Intent.CATEGORY_DEFAULT),
                -1, new Intent().putExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList", picked));
        shadowOf(getMainLooper()).idle();
        return select;
    }

    /**
     * A single-file ACTION_SEND with a file: URI.
     */
    private static Intent sendFile(File file) {
        return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /**
     * Byte i is i*13 truncated to a byte, so the contents vary and a byte-for-byte comparison
     * after transfer catches loss or reordering; bytes 0 to 3 are 0, 13, 26 and 39, and byte 20 is
     * 260 mod 256, which is 4.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 13);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The service posts under the tag FileShareClient; per these tests, 2000 is the progress
     * notification and 2001 the result.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("FileShareClient", id);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aShareGoesToTheChosenPeerThroughTheService() throws Exception {
        File photo = file("photo.jpg", 10);
        DeviceSelectActivity select = share(sendFile(photo));

        assertEquals(ClientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(select.isFinishing());
        Outbound job = service.getOutbound(1000);
        assertEquals("Peer", job.getReceiverList().get(0).getDeviceName());
        // With the picker reporting the device CONNECTED, its receiver starts as STATUS_CONNECTED.
        assertEquals(Receiver.STATUS_CONNECTED, job.getReceiverList().get(0).getStatus());
    }

    @Test
    public void theFilesReachThePeerWithNotifications() throws Exception {
        FileShareDevice device = peer();
        File photo = file("photo.jpg", 300000);
        File song = file("song.mp3", 1000);
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(Uri.fromFile(photo), Uri.fromFile(song)))));
        // The result notification 2001 appears only once the job has finished, so both files can
        // then be compared.
        waitFor(() -> notification(2001) != null);

        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(inbox, "song.mp3").toPath()));
        assertTrue(ShadowToast.showedToast("Waiting to send files…"));
        assertTrue(ShadowToast.showedToast("Sending…"));
        assertEquals("File sending completed", title(notification(2001)));
        // The result text is the first file's name followed by the count of the others; two files
        // give photo.jpg (1 more).
        assertEquals("photo.jpg (1 more)", notification(2001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress notification 2000 is gone once the result is posted.
        assertEquals(null, notification(2000));
        device.terminate(false);
    }

    @Test
    public void aPeerThatFinishedKeepsItsResultWhenItsLinkIsReportedAgain() throws Exception {
        FileShareDevice device = peer();
        // Two peers are picked, but only Peer has a receiving device behind it.
        share(sendFile(file("a.txt", 10)), "02:00:00:00:00:09");
        Receiver done = service.getOutbound(1000).getReceiverList().stream().filter(r -> r.getDeviceName().equals("Peer")).findFirst().get();
        waitFor(() -> done.getStatus() == Receiver.STATUS_COMPLETED);
        // A fresh CONNECTED report for Peer's address must not reset a receiver that has already
        // completed.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, true))
                .putExtra("connectedDevAddress", PEER));
        shadowOf(getMainLooper()).idle();

        assertEquals(Receiver.STATUS_COMPLETED, done.getStatus());
        device.terminate(false);
    }

    @Test
    public void aSharedTextLeavesNoTemporaryFile() throws Exception {
        FileShareDevice device = peer();
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello"));
        waitFor(() -> notification(2001) != null);

        // Shared text is sent as a SharedText_ file that arrives in inbox, while no such file
        // remains in the sender's files directory afterwards.
        assertEquals(1, inbox.list((dir, name) -> name.startsWith("SharedText_")).length);
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("SharedText_")).length);
        device.terminate(false);
    }

    @Test
    public void mediaTextAndContactSharesBecomeFiles() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Ann");
        long ann = ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), contact));
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", ann);
        phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
        phone.put("data1", "555-0100");
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), phone);
        File photo = file("photo.jpg", 10);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getPath());
        Uri media = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        List<File> files = new ArrayList<>();
        for (Intent share : List.of(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, media),
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see www.example.com now"),
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/as_vcard/" + ann)))) {
            // Each share gets a new FileManager; generateFileList reports through a main-looper
            // handler, so the list fills while waitFor drains the looper.
            FileManager manager = new FileManager(app);
            manager.generateFileList(share, new android.os.Handler(getMainLooper()));
            waitFor(() -> manager.getFileArryList().size() == 1);
            files.add(manager.getFileArryList().get(0));
        }

        // A MediaStore URI resolves to the file named in its DATA column.
        assertEquals(photo, files.get(0));
        assertTrue(Files.readString(files.get(1).toPath()).contains("see <a href=\"http://www.example.com\">www.example.com</a> now"));
        assertTrue(files.get(1).getName().startsWith("SharedText_"));
        assertTrue(files.get(2).getName().endsWith(".vcf"));
        // The contact URI gives a .vcf file: a version 3.0 vCard with CRLF line ends, built from
        // the display name and the phone data row.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Ann;;;\r\nFN:Ann\r\nTEL:555-0100\r\nEND:VCARD\r\n", Files.readString(files.get(2).toPath()));
    }

    @Test
    public void theProgressScreenShowsThePeerAndCancelsIt() throws Exception {
        // The test plays the peer itself on the service's port, with a backlog of 1, so it can
        // hold the session open during the transfer.
        ServerSocket slowPeer = new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress());
        // The first connection is a handshake: the test reads one UTF string and answers
        // FILESHARE, the peer's MAC and the name Slow.
        Thread answer = new Thread(() -> {
            try (Socket hello = slowPeer.accept()) {
                DataOutputStream out = new DataOutputStream(hello.getOutputStream());
                new DataInputStream(hello.getInputStream()).readUTF();
                out.writeUTF("FILESHARE");
                out.writeUTF(PEER);
                out.writeUTF("Slow");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        // 16 << 20 is 16,777,216 bytes; the test reads none of them until after the cancel, so the
        // sender is still busy when the screen opens.
        File big = file("big.bin", 16 << 20);
        share(sendFile(big));
        Socket session = slowPeer.accept();
        DataInputStream in = new DataInputStream(session.getInputStream());
        DataOutputStream out = new DataOutputStream(session.getOutputStream());
        // In the session the sender writes SEND, and the test accepts it with session id 7, the
        // same id later passed to onCompleted.
        assertEquals("SEND", in.readUTF());
        out.writeUTF("ACCEPT");
        out.writeUTF("7");
        // STATUS_PROGRESS shows that data is flowing, and the progress notification 2000 is then
        // opened from.
        waitFor(() -> service.getOutbound(1000).getReceiverList().get(0).getStatus() == Receiver.STATUS_PROGRESS);

        // The screen is built from the intent saved in notification 2000's PendingIntent, which
        // carries the job's outboundId.
        OutboundActivity screen = Robolectric.buildActivity(OutboundActivity.class,
                shadowOf(notification(2000).contentIntent).getSavedIntent()).setup().get();
        shadowOf(getMainLooper()).idle();
        // Tapping the header lists the job's files in an AlertDialog whose first row is big.bin.
        screen.findViewById(R.id.totalstatus_layout).performClick();
        AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout names = files.findViewById(R.id.dialogLinearLayout1);
        assertEquals("big.bin", ((TextView) names.getChildAt(0)).getText().toString());
        files.dismiss();

        ListView peers = screen.findViewById(android.R.id.list);
        // populateItems lays out the list, so row 0, the single peer, can be inspected and its
        // cancel area clicked.
        shadowOf(peers).populateItems();
        View row = peers.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_progress).getVisibility());
        row.findViewById(R.id.cancel_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Receiver cancelled = service.getOutbound(1000).getReceiverList().get(0);
        // After the confirm dialog the peer is cancelled, and since no file reached anyone the
        // result reads Failed to send any files.
        assertEquals(Receiver.STATUS_CANCELLED, cancelled.getStatus());
        assertEquals("Failed to send any files", title(notification(2001)));
        // A late success report for session 7 must not move a cancelled receiver back to
        // completed.
        cancelled.onCompleted(null, "7", big, ERROR.SUCCESS);
        assertEquals(Receiver.STATUS_CANCELLED, cancelled.getStatus());
        // The rest of the stream is drained as the sender wrote it: a string, an int, a string, a
        // long, then length-prefixed chunks until a negative length, before the sockets are
        // closed.
        in.readUTF();
        in.readInt();
        in.readUTF();
        in.readLong();
        for (int length; (length = in.readInt()) >= 0; ) {
            in.readFully(new byte[length]);
        }
        session.close();
        slowPeer.close();
    }

    @Test
    public void cancelAllStopsEveryPeer() throws Exception {
        // With no receivers configured the peer is never reached, so the job stays waiting until
        // the test acts.
        System.setProperty("fileshare.receivers", "");
        share(sendFile(file("a.txt", 10)));
        waitFor(() -> notification(2000) != null);
        OutboundActivity screen = Robolectric.buildActivity(OutboundActivity.class,
                shadowOf(notification(2000).contentIntent).getSavedIntent()).setup().get();
        shadowOf(getMainLooper()).idle();

        // Item 0 is Cancel all; selecting it through onMenuItemSelected reaches
        // onOptionsItemSelected and its confirm dialog.
        MenuItem cancelAll = shadowOf(screen).getOptionsMenu().getItem(0);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, cancelAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(Receiver.STATUS_CANCELLED, service.getOutbound(1000).getReceiverList().get(0).getStatus());
        assertTrue(service.getOutbound(1000).isComplete());
        // Cancelling the only peer completes the job; completed() then rewrites the header text
        // and disables Cancel all.
        assertEquals("Failed to send any files", ((TextView) screen.findViewById(R.id.totalstatus_textview)).getText().toString());
        assertFalse(cancelAll.isEnabled());
    }

    @Test
    public void aPeerThatDisconnectsFails() throws Exception {
        System.setProperty("fileshare.receivers", "");
        share(sendFile(file("a.txt", 10)));
        waitFor(() -> notification(2000) != null);
        // A DISCONNECTED report for the peer's address fails its receiver and posts the result
        // notification.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, false))
                .putExtra("connectedDevAddress", PEER));
        shadowOf(getMainLooper()).idle();

        assertEquals(Receiver.STATUS_FAILED, service.getOutbound(1000).getReceiverList().get(0).getStatus());
        assertEquals("Failed to send any files", title(notification(2001)));

        // Opening the result screen from notification 2001 and destroying it settles the job:
        // onDestroy sees a SEND_RESULT action, removes the job and lowers mNotiCnt, here from 1
        // back to 0.
        Robolectric.buildActivity(OutboundActivity.class, shadowOf(notification(2001).contentIntent).getSavedIntent())
                .setup().pause().stop().destroy();
        assertEquals(null, service.getOutbound(1000));
        assertEquals(0, ClientService.mNotiCnt);
    }

    @Test
    public void aPeerNotFoundInTimeFails() throws Exception {
        System.setProperty("fileshare.receivers", "");
        share(sendFile(file("a.txt", 10)));
        waitFor(() -> notification(2000) != null);
        // Advancing the looper's clock 31 seconds lets the service's timeout run; the receiver
        // ends in STATUS_ERROR with ERROR_SVC_NOT_FOUND, and a result is posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));

        Receiver receiver = service.getOutbound(1000).getReceiverList().get(0);
        assertEquals(Receiver.STATUS_ERROR, receiver.getStatus());
        assertEquals(Receiver.ERROR_SVC_NOT_FOUND, receiver.getErrorCause());
        assertNotNull(notification(2001));
    }
}
