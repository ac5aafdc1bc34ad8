/*
 * Stand-in for the media-server framework's listener of the server starting (true) or stopping
 * (false).
 */
package com.sec.android.allshare.stack.mediaserver.upnp;

public interface IServerInfoListener {
    void onServerStarted(boolean started);
}
