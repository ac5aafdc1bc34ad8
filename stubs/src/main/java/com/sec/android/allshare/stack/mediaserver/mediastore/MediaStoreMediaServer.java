/*
 * Stand-in for the media-server framework's server of MediaStore content (not a whole DLNA
 * server). start() listens on 127.0.0.1, port from the system property mediaserver.port (0, the
 * default, picks a free one; the address is printed). Every HTTP request is a device asking for
 * access: its MAC comes from the header X-MAC (this host has no ARP table) and its user agent from
 * User-Agent; the connection listener decides, and the request waits for that decision:
 *   GET /              accepted: 200 and the items of the shared directories, a line each
 *                      (directory, title, MIME type, size, tab-separated); refused: 403
 *   PUT /upload/NAME   accepted, then asked as an upload (device name from the header
 *                      X-Device-Name, else the user agent): allowed, the body is written into the
 *                      upload path as NAME (numbered when taken), 201; refused: 403
 * Listeners are called on the main thread. Announcing and SSDP discovery don't happen here: a
 * device finds this server at its address.
 */
package com.sec.android.allshare.stack.mediaserver.mediastore;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.allshare.stack.mediaserver.upnp.IConnectionListener;
import com.sec.android.allshare.stack.mediaserver.upnp.IServerInfoListener;
import com.sec.android.allshare.stack.mediaserver.upnp.IUploadItemListener;
import com.sec.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.sec.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaStoreMediaServer extends MediaServer {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger directoryIds = new AtomicInteger();
    private final List<MediaStoreDirectory> directories = new CopyOnWriteArrayList<>();
    private final Map<ICON_TYPE, Integer> icons = new EnumMap<>(ICON_TYPE.class);
    private final List<CompletableFuture<Boolean>> pending = new CopyOnWriteArrayList<>();
    private IConnectionListener connectionListener;
    private IUploadItemListener uploadListener;
    private IServerInfoListener serverInfoListener;
    private volatile String friendlyName;
    private volatile File uploadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private HttpServer server;

    public MediaStoreMediaServer(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    String nextDirectoryId() {
        return String.valueOf(directoryIds.incrementAndGet());
    }

    /** The descriptions would be published over UPnP, which this stand-in has no part in. */
    public void initailize(int deviceDescription, int contentDirectory, int connectionManager, String name, String udn) {
        friendlyName = name;
    }

    public void setIcon(int rawIcon, ICON_TYPE type) {
        icons.put(type, rawIcon);
    }

    public void setOnConnectionListener(IConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnUploadItemListener(IUploadItemListener listener) {
        uploadListener = listener;
    }

    public void setOnServerStartedListener(IServerInfoListener listener) {
        serverInfoListener = listener;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String name, boolean announce) {
        friendlyName = name;
    }

    public void setUploadPath(File path) {
        uploadPath = path;
    }

    public File getUploadPath() {
        return uploadPath;
    }

    public MediaStoreDirectory findDirectoryByID(String id) {
        for (MediaStoreDirectory directory : directories) {
            if (directory.getID().equals(id)) {
                return directory;
            }
        }
        return null;
    }

    public void addMediaDirectory(MediaStoreDirectory directory) {
        directories.add(directory);
    }

    public void removeMediaDirectory(MediaStoreDirectory directory) {
        directories.remove(directory);
    }

    public synchronized boolean isServerStarted() {
        return server != null;
    }

    public synchronized void start() {
        boolean started = true;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("mediaserver.port", "0"))), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println("media server listening at http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            server = null;
            started = false;
        }
        final boolean result = started;
        main.post(() -> serverInfoListener.onServerStarted(result));
    }

    public synchronized void stop(boolean byebye) {
        if (server != null) {
            server.stop(0);
            server = null;
            for (CompletableFuture<Boolean> decision : pending) {
                decision.complete(false);
            }
            main.post(() -> serverInfoListener.onServerStarted(false));
        }
    }

    public void announce() {
    }

    public void byebye() {
    }

    public void setDiscoveryInfo() {
    }

    public void initSSDPSocket() {
    }

    public void acceptConnectionRequest(IConnectionListener.ConnectionRequest request) {
        request.decision.complete(true);
    }

    public void rejectConnectionRequest(IConnectionListener.ConnectionRequest request) {
        request.decision.complete(false);
    }

    public void allowUploadRequest(IUploadItemListener.UploadRequest request) {
        request.decision.complete(true);
    }

    public void rejectUploadRequest(IUploadItemListener.UploadRequest request) {
        request.decision.complete(false);
    }

    private boolean await(CompletableFuture<Boolean> decision) {
        pending.add(decision);
        try {
            return decision.get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        } finally {
            pending.remove(decision);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange e = exchange) {
            String mac = e.getRequestHeaders().getFirst("X-MAC");
            String agent = e.getRequestHeaders().getFirst("User-Agent");
            IConnectionListener.ConnectionRequest access = new IConnectionListener.ConnectionRequest(mac == null ? "" : mac,
                    agent == null ? "" : agent, e.getLocalAddress().getAddress().getHostAddress(), e.getLocalAddress().getPort());
            main.post(() -> connectionListener.onConnectionRequest(access));
            if (!await(access.decision)) {
                reply(e, 403, "access refused\n");
                return;
            }
            String path = e.getRequestURI().getPath();
            if ("PUT".equals(e.getRequestMethod()) && path.startsWith("/upload/") && path.length() > 8) {
                upload(e, access, new File(path.substring(8)).getName());
            } else if ("GET".equals(e.getRequestMethod()) && path.equals("/")) {
                StringBuilder list = new StringBuilder();
                for (MediaStoreDirectory directory : directories) {
                    for (ItemObject item : directory.getItems()) {
                        list.append(directory.getFriendlyName()).append('\t').append(item.getTitle()).append('\t')
                                .append(item.getMimeType()).append('\t').append(item.getFile().length()).append('\n');
                    }
                }
                reply(e, 200, list.toString());
            } else {
                reply(e, 404, "not found\n");
            }
        }
    }

    private void upload(HttpExchange e, IConnectionListener.ConnectionRequest access, String name) throws IOException {
        String device = e.getRequestHeaders().getFirst("X-Device-Name");
        String length = e.getRequestHeaders().getFirst("Content-Length");
        IUploadItemListener.UploadRequest request = new IUploadItemListener.UploadRequest(
                device != null ? device : access.getUserAgent(), name, length == null ? -1 : Long.parseLong(length));
        main.post(() -> uploadListener.onRequested(request));
        if (!await(request.decision)) {
            reply(e, 403, "upload refused\n");
            return;
        }
        File file = new File(uploadPath, name);
        for (int n = 1; file.exists(); n++) {
            int dot = name.lastIndexOf('.');
            file = new File(uploadPath, dot > 0 ? name.substring(0, dot) + "_" + n + name.substring(dot) : name + "_" + n);
        }
        try (InputStream in = e.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } catch (IOException broken) {
            file.delete();
            main.post(() -> uploadListener.onFailed(request));
            throw broken;
        }
        final File written = file;
        main.post(() -> uploadListener.onFinished(request, new ItemObject(written.getName(), null, written), written));
        reply(e, 201, "uploaded " + file.getName() + "\n");
    }

    private static void reply(HttpExchange e, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(status, bytes.length);
        e.getResponseBody().write(bytes);
    }
}
