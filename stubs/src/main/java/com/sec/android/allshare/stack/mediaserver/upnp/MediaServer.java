/*
 * Stand-in for the media-server framework's server type: the kinds of icon it publishes.
 */
package com.sec.android.allshare.stack.mediaserver.upnp;

public abstract class MediaServer {
    public enum ICON_TYPE {
        MACROICON_PNG,
        MACROICON_JPEG,
        SMALLICON_PNG,
        SMALLICON_JPEG
    }
}
