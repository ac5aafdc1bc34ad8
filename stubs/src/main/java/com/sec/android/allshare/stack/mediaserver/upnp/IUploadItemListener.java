/*
 * Stand-in for the media-server framework's listener of uploads: a request waits for
 * allowUploadRequest or rejectUploadRequest; an allowed one ends in onFinished with the file
 * written, or in onFailed when the transfer breaks.
 */
package com.sec.android.allshare.stack.mediaserver.upnp;

import com.sec.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;
import java.util.concurrent.CompletableFuture;

public interface IUploadItemListener {
    void onRequested(UploadRequest request);

    void onFinished(UploadRequest request, ItemObject item, File file);

    void onFailed(UploadRequest request);

    /** A device's upload of one file: the device's name and the file's name and size. */
    class UploadRequest {
        private final String deviceName;
        private final String fileName;
        private final long size;
        public final CompletableFuture<Boolean> decision = new CompletableFuture<>();

        public UploadRequest(String deviceName, String fileName, long size) {
            this.deviceName = deviceName;
            this.fileName = fileName;
            this.size = size;
        }

        public String getDeviceName() {
            return deviceName;
        }

        @Override
        public String toString() {
            return fileName + " (" + size + " bytes) from " + deviceName;
        }
    }
}
