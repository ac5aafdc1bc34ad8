/*
 * Stand-in for the media-server framework's listener of devices asking for access; the server
 * waits for acceptConnectionRequest or rejectConnectionRequest.
 */
package com.sec.android.allshare.stack.mediaserver.upnp;

import java.util.concurrent.CompletableFuture;

public interface IConnectionListener {
    void onConnectionRequest(ConnectionRequest request);

    /** A device's request: its MAC, its user agent and the host and port it asked. */
    class ConnectionRequest {
        private final String macAddress;
        private final String userAgent;
        private final String targetHost;
        private final int targetPort;
        public final CompletableFuture<Boolean> decision = new CompletableFuture<>();

        public ConnectionRequest(String macAddress, String userAgent, String targetHost, int targetPort) {
            this.macAddress = macAddress;
            this.userAgent = userAgent;
            this.targetHost = targetHost;
            this.targetPort = targetPort;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public String getTargetHost() {
            return targetHost;
        }

        public int getTargetPort() {
            return targetPort;
        }
    }
}
