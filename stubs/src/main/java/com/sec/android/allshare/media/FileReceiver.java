/*
 * Stand-in for the file-share framework's file receiver, the sending half of the wire that
 * com.sec.android.allshare.stack.fileshare.device.FileShareDevice describes: receive() sends the
 * files to the receiver at this device's host:port in the background and reports its answer and
 * the progress (at most every 100 ms, and at each file's end) to the listeners on the main thread.
 * The system property fileshare.rate, when set, is the bytes per second that the link carries.
 */
package com.sec.android.allshare.media;

import android.os.Handler;
import android.os.Looper;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.ERROR;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileReceiver extends Device {
    public interface IFileReceiverProgressUpdateEventListener {
        void onProgressUpdated(FileReceiver receiver, String sessionId, long bytesReceived, long totalSize, File file, ERROR error);

        void onCompleted(FileReceiver receiver, String sessionId, File file, ERROR error);

        void onFailed(FileReceiver receiver, String sessionId, File file, ERROR error);
    }

    public interface IFileReceiverReceiveResponseListener {
        void onReceiveResponseReceived(FileReceiver receiver, String sessionId, ArrayList<File> files, String name, ERROR error);

        void onCancelResponseReceived(FileReceiver receiver, String sessionId, ERROR error);
    }

    private final String mac;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private FileReceiver(String name, String address, String mac) {
        super(name, address);
        this.mac = mac;
    }

    private static Socket connect(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 3000);
        return socket;
    }

    /** The receiver listening at host:port, or null when none answers there. */
    public static FileReceiver ask(String address) {
        try (Socket socket = connect(address)) {
            socket.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.writeUTF("HELLO");
            out.flush();
            if (!"FILESHARE".equals(in.readUTF())) {
                return null;
            }
            String mac = in.readUTF();
            return new FileReceiver(in.readUTF(), address, mac);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String getID() {
        return getIPAdress();
    }

    public String getMacAddress() {
        return mac;
    }

    public void receive(ArrayList<File> files, String senderName, IFileReceiverProgressUpdateEventListener progress,
            IFileReceiverReceiveResponseListener response) {
        new Thread(() -> send(files, senderName, progress, response), "FileReceiver").start();
    }

    /** Cancels the session at its next chunk; the answer comes through onCancelResponseReceived. */
    public void cancel(String sessionId) {
        if (sessionId != null) {
            cancelled.add(sessionId);
        }
    }

    private void send(ArrayList<File> files, String senderName, IFileReceiverProgressUpdateEventListener progress,
            IFileReceiverReceiveResponseListener response) {
        String sessionId = null;
        File current = null;
        try (Socket socket = connect(getIPAdress())) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            long total = 0;
            out.writeUTF("SEND");
            out.writeUTF(senderName);
            out.writeInt(files.size());
            for (File file : files) {
                out.writeUTF(file.getName());
                out.writeLong(file.length());
                total += file.length();
            }
            out.flush();
            boolean accepted = "ACCEPT".equals(in.readUTF());
            final String id = sessionId = in.readUTF();
            main.post(() -> response.onReceiveResponseReceived(this, id, files, getName(), accepted ? ERROR.SUCCESS : ERROR.FAIL));
            if (!accepted) {
                return;
            }
            byte[] buffer = new byte[64 * 1024];
            long sent = 0;
            long rate = Long.getLong("fileshare.rate", 0);
            long start = System.currentTimeMillis();
            long posted = 0;
            for (File file : files) {
                current = file;
                long fileSent = 0, fileSize = file.length();
                try (InputStream fileIn = new FileInputStream(file)) {
                    for (int n; (n = fileIn.read(buffer)) > 0; ) {
                        if (cancelled.remove(id)) {
                            out.writeInt(-1);
                            out.flush();
                            main.post(() -> response.onCancelResponseReceived(this, id, ERROR.SUCCESS));
                            return;
                        }
                        out.writeInt(n);
                        out.write(buffer, 0, n);
                        sent += n;
                        fileSent += n;
                        if (rate > 0) {
                            Thread.sleep(Math.max(0, start + sent * 1000 / rate - System.currentTimeMillis()));
                        }
                        if (fileSent == fileSize || System.currentTimeMillis() - posted >= 100) {
                            posted = System.currentTimeMillis();
                            final long bytes = sent;
                            final long size = total;
                            main.post(() -> progress.onProgressUpdated(this, id, bytes, size, file, ERROR.SUCCESS));
                        }
                    }
                }
                out.flush();
                if (!"DONE".equals(in.readUTF())) {
                    throw new IOException("the receiver cancelled the session");
                }
                main.post(() -> progress.onCompleted(this, id, file, ERROR.SUCCESS));
            }
        } catch (IOException | InterruptedException e) {
            final String id = sessionId;
            final File failed = current;
            if (id == null) {
                main.post(() -> response.onReceiveResponseReceived(this, null, files, getName(), ERROR.FAIL));
            } else {
                main.post(() -> progress.onFailed(this, id, failed == null ? files.get(0) : failed, ERROR.FAIL));
            }
        }
    }
}
