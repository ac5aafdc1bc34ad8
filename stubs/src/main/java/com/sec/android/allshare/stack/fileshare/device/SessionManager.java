/*
 * Stand-in for the file-share framework's session events, which reach the receiving app on the
 * Looper it gave.
 */
package com.sec.android.allshare.stack.fileshare.device;

public class SessionManager {
    public interface ISessionEvent {
        void onNewSessionRequest(Session session);

        /** byClient: the sender cancelled; else the receiver itself did. */
        void onSessionCancel(Session session, boolean byClient);

        void onSessionClose(Session session);

        void onSessionTransportError(Session session, Transport transport, Exception e);

        void onSessionTransportStart(Session session, Transport transport);

        void onSessionTransportProgress(Session session, Transport transport);

        void onSessionTransportFinish(Session session, Transport transport);
    }
}
