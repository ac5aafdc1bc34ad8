/*
 * Stand-in for the media-server framework's directory of MediaStore items: the rows of a MediaStore
 * collection (with an optional selection), shared under a friendly name.
 */
package com.sec.android.allshare.stack.mediaserver.mediastore;

import android.database.Cursor;
import android.net.Uri;

import com.sec.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreDirectory {
    private final MediaStoreMediaServer server;
    private final String id;
    private final Uri uri;
    private final String selection;
    private volatile String friendlyName;

    public MediaStoreDirectory(MediaStoreMediaServer server, String friendlyName, Uri uri) {
        this(server, friendlyName, uri, null);
    }

    public MediaStoreDirectory(MediaStoreMediaServer server, String friendlyName, Uri uri, String selection) {
        this.server = server;
        this.id = server.nextDirectoryId();
        this.friendlyName = friendlyName;
        this.uri = uri;
        this.selection = selection;
    }

    public String getID() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String name) {
        friendlyName = name;
    }

    /** The directory's items, as MediaStore has them now. */
    public List<ItemObject> getItems() {
        List<ItemObject> items = new ArrayList<>();
        try (Cursor c = server.getContext().getContentResolver().query(uri, null, selection, null, null)) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(c.getColumnIndexOrThrow("_data"));
                int title = c.getColumnIndex("title");
                int mime = c.getColumnIndex("mime_type");
                items.add(new ItemObject(title >= 0 && c.getString(title) != null ? c.getString(title) : new File(path).getName(),
                        mime >= 0 ? c.getString(mime) : null, new File(path)));
            }
        }
        return items;
    }
}
