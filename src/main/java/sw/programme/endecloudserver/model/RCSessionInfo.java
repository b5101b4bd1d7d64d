/*
 * Pairs a WebSocket Session with a millisecond timestamp; the session is fixed, the timestamp
 * changeable, and CLRemoteControlService stops once it is over a minute old.
 */
package sw.programme.endecloudserver.model;

import javax.websocket.Session;

public final class RCSessionInfo {
    private final Session session;
    private long timeMillis;

    public RCSessionInfo(Session session, long timeMillis) {
        this.session = session;
        this.timeMillis = timeMillis;
    }

    public Session getSession() {
        return session;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
