/*
 * Stand-in for the file-share framework's session: one sender's request to send some files,
 * waiting for the receiver's decision, then the transfers started so far.
 */
package com.sec.android.allshare.stack.fileshare.device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Session {
    private final String id;
    private final String friendlyName;
    final List<String> names;
    final List<Long> sizes;
    private final List<Transport> transports = new ArrayList<>();
    private final BlockingQueue<Boolean> decision = new ArrayBlockingQueue<>(1);
    volatile boolean accepted;
    volatile boolean cancelled;

    Session(String id, String friendlyName, List<String> names, List<Long> sizes) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.names = names;
        this.sizes = sizes;
    }

    public String getID() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getTotalCount() {
        return names.size();
    }

    public long getTotalSize() {
        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        return total;
    }

    /** The transfers started so far. */
    public synchronized List<Transport> getTransportList() {
        return new ArrayList<>(transports);
    }

    synchronized void addTransport(Transport transport) {
        transports.add(transport);
    }

    /** The name of the first file. */
    public String getTransportDescription() {
        return names.isEmpty() ? "" : names.get(0);
    }

    void decide(boolean accept) {
        decision.offer(accept);
    }

    boolean awaitDecision() throws InterruptedException {
        return decision.take();
    }
}
