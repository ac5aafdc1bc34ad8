/*
 * Stand-in for the media-server framework's content item: a shared or uploaded file with its title
 * and MIME type.
 */
package com.sec.android.allshare.stack.mediaserver.upnp.object;

import java.io.File;

public class ItemObject {
    private final String title;
    private final String mimeType;
    private final File file;

    public ItemObject(String title, String mimeType, File file) {
        this.title = title;
        this.mimeType = mimeType;
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File getFile() {
        return file;
    }
}
