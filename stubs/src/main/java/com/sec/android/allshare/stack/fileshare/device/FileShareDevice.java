/*
 * Stand-in for the file-share framework's receiving device (which can't be had here). The Wi-Fi
 * Direct link between two devices becomes TCP on 127.0.0.1: start() listens on the port of the
 * system property fileshare.port (0, the default, picks a free one) and prints its address. The
 * device announces the MAC of the system property fileshare.mac (default 02:00:00:00:00:01) and
 * the name given to initailize; it publishes no UPnP descriptions, so those given are not read.
 *
 * The wire, one TCP connection per request, strings as DataOutput.writeUTF:
 *   discovery  sender: "HELLO"            receiver: "FILESHARE", its MAC, its name; then closes
 *   session    sender: "SEND", its own name, an int n, then n times a file name and a long size
 *              receiver: "ACCEPT" or "REFUSE", then the session id
 *              sender, once accepted, each file in turn as chunks (an int length, the bytes);
 *              an int -1 in place of a chunk cancels the session
 *              receiver, after each whole file: "DONE"; "CANCEL" when it cancels the session
 * (com.sec.android.allshare.media.FileReceiver is the sending half.) Each file is written into
 * the upload path under its own name, numbered when that name is taken. Events reach the
 * listeners on the Looper they were set with, progress at most every 100 ms and at each file's end.
 */
package com.sec.android.allshare.stack.fileshare.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.allshare.stack.fileshare.AlreadyCanceledSessionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FileShareDevice {
    public interface IDeviceEvent {
        void onStart(boolean result);

        void onStop(boolean result);
    }

    private static final AtomicInteger sessionIds = new AtomicInteger();
    private String name;
    private Handler deviceHandler;
    private IDeviceEvent deviceListener;
    private Handler sessionHandler;
    private SessionManager.ISessionEvent sessionListener;
    private volatile File uploadPath;
    private ServerSocket server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public FileShareDevice(Context context) {
    }

    public void initailize(int deviceDescription, int serviceDescription, String deviceName) {
        name = deviceName;
    }

    public void setDeviceEventListener(Looper looper, IDeviceEvent listener) {
        deviceHandler = new Handler(looper);
        deviceListener = listener;
    }

    public void setSessionEventListener(Looper looper, SessionManager.ISessionEvent listener) {
        sessionHandler = new Handler(looper);
        sessionListener = listener;
    }

    /** The network to serve on; null (no such interface here) serves on this machine's loopback. */
    public void setRunningNetworks(NetworkInterface network, String[] multicastAddresses) {
    }

    public void setUploadPath(File path) {
        uploadPath = path;
    }

    public void start() {
        boolean started;
        try {
            server = new ServerSocket(Integer.parseInt(System.getProperty("fileshare.port", "0")), 50, InetAddress.getLoopbackAddress());
            System.out.println("file-share receiver listening at 127.0.0.1:" + server.getLocalPort());
            new Thread(this::acceptLoop, "FileShareDevice").start();
            started = true;
        } catch (IOException e) {
            started = false;
        }
        final boolean result = started;
        deviceHandler.post(() -> deviceListener.onStart(result));
    }

    public void acceptSession(String sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            session.accepted = true;
            session.decide(true);
        }
    }

    public void cancelSession(String sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            session.cancelled = true;
            session.decide(false);
        }
    }

    /** Stops serving; byeBye would tell the network, which this stand-in has no part in. */
    public void terminate(boolean byeBye) {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Session session : sessions.values()) {
            session.cancelled = true;
            session.decide(false);
        }
        deviceHandler.post(() -> deviceListener.onStop(true));
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "FileShareSession").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void event(Runnable event) {
        sessionHandler.post(event);
    }

    private void serve(Socket socket) {
        Session session = null;
        Transport transport = null;
        File receiving = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            String request = in.readUTF();
            if ("HELLO".equals(request)) {
                out.writeUTF("FILESHARE");
                out.writeUTF(System.getProperty("fileshare.mac", "02:00:00:00:00:01"));
                out.writeUTF(name);
                out.flush();
                return;
            }
            if (!"SEND".equals(request)) {
                return;
            }
            String sender = in.readUTF();
            List<String> names = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) {
                names.add(new File(in.readUTF()).getName());
                sizes.add(in.readLong());
            }
            final Session asked = session = new Session(String.valueOf(sessionIds.incrementAndGet()), sender, names, sizes);
            sessions.put(session.getID(), session);
            event(() -> sessionListener.onNewSessionRequest(asked));
            boolean accepted = session.awaitDecision();
            out.writeUTF(accepted ? "ACCEPT" : "REFUSE");
            out.writeUTF(session.getID());
            out.flush();
            if (!accepted) {
                return;
            }
            byte[] buffer = new byte[64 * 1024];
            long posted = 0;
            for (int i = 0; i < names.size(); i++) {
                final Transport started = transport = new Transport(names.get(i), sizes.get(i));
                session.addTransport(transport);
                event(() -> sessionListener.onSessionTransportStart(asked, started));
                File file = receiving = freeName(names.get(i));
                try (OutputStream fileOut = new FileOutputStream(file)) {
                    while (transport.downloaded < transport.getSize()) {
                        int length = session.cancelled ? -2 : in.readInt();
                        if (length < 0) {
                            if (length == -2) {
                                out.writeUTF("CANCEL");
                                out.flush();
                            }
                            file.delete();
                            boolean byClient = length == -1;
                            event(() -> sessionListener.onSessionCancel(asked, byClient));
                            return;
                        }
                        for (int left = length, n; left > 0; left -= n) {
                            n = in.read(buffer, 0, Math.min(left, buffer.length));
                            if (n < 0) {
                                throw new EOFException("the sender closed the session");
                            }
                            fileOut.write(buffer, 0, n);
                        }
                        transport.downloaded += length;
                        if (transport.downloaded == transport.getSize() || System.currentTimeMillis() - posted >= 100) {
                            posted = System.currentTimeMillis();
                            event(() -> sessionListener.onSessionTransportProgress(asked, started));
                        }
                    }
                }
                transport.created = file;
                event(() -> sessionListener.onSessionTransportFinish(asked, started));
                out.writeUTF("DONE");
                out.flush();
            }
            event(() -> sessionListener.onSessionClose(asked));
        } catch (IOException | InterruptedException e) {
            if (receiving != null && transport.created == null) {
                receiving.delete(); // a file not wholly received is not kept
            }
            if (session != null) {
                final Session failed = session;
                final Transport broken = transport;
                final Exception error = session.cancelled ? new AlreadyCanceledSessionException(e.toString()) : e;
                event(() -> sessionListener.onSessionTransportError(failed, broken, error));
            }
        } finally {
            if (session != null) {
                sessions.remove(session.getID());
            }
        }
    }

    /** The file for a received name in the upload path: the name itself, or name_1, name_2 ... */
    private File freeName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File file = new File(uploadPath, fileName);
        for (int n = 1; file.exists(); n++) {
            file = new File(uploadPath, base + "_" + n + extension);
        }
        return file;
    }
}
