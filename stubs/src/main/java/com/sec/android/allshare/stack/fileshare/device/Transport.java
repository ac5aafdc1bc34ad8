/*
 * Stand-in for the file-share framework's transfer of one file of a session: its name, size,
 * the bytes received so far and, once whole, the file written.
 */
package com.sec.android.allshare.stack.fileshare.device;

import java.io.File;

public class Transport {
    private final String title;
    private final long size;
    volatile long downloaded;
    volatile File created;

    Transport(String title, long size) {
        this.title = title;
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public long getDownloadSize() {
        return downloaded;
    }

    public File getCreatedFile() {
        return created;
    }
}
