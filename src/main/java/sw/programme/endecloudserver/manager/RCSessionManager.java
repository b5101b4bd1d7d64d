/*
 * Process-wide record of one device socket and one browser socket, each kept with its session id.
 * The endpoints set an entry on open and clear entries on close or error. The setters and removers
 * are synchronized and notify an optional RCEventListener after changing state. sessionStatus is a
 * bit set that addSessionStatus grows by OR and that either removal resets to 0, while sendData
 * writes binary frames to a given session.
 */
package sw.programme.endecloudserver.manager;

import java.nio.ByteBuffer;

import javax.websocket.Session;

import sw.programme.endecloudserver.listener.RCEventListener;
import sw.programme.endecloudserver.model.RCSessionInfo;

public final class RCSessionManager {

    private static final RCSessionManager INSTANCE = new RCSessionManager();

    /**
     * Optional; when it is null, entries change without notification. Callbacks run while this
     * object's lock is held.
     */
    private RCEventListener rcEventListener;

    private RCSessionInfo deviceRCSessionInfo;
    private RCSessionInfo browserRCSessionInfo;

    private String deviceSessionId;
    private String browserSessionId;

    /**
     * Example: addSessionStatus(1) then addSessionStatus(2) gives 3, and adding 1 again leaves 3.
     */
    private int sessionStatus;

    private RCSessionManager() {

    }

    public static RCSessionManager getInstance() {
        return INSTANCE;
    }

    public void setRcEventListener(RCEventListener rcEventListener) {
        this.rcEventListener = rcEventListener;
    }

    public synchronized void setDeviceSession(String sessionId, RCSessionInfo rcSessionInfo) {

        this.deviceSessionId = sessionId;
        this.deviceRCSessionInfo = rcSessionInfo;

        if(this.rcEventListener != null) {
            this.rcEventListener.onDeviceSessionEstablished();
        }
    }

    public synchronized void setBrowserSession(String sessionId, RCSessionInfo rcSessionInfo) {

        this.browserSessionId = sessionId;
        this.browserRCSessionInfo = rcSessionInfo;

        if(this.rcEventListener != null) {
            this.rcEventListener.onBrowserSessionEstablished();
        }
    }

    public synchronized void removeDeviceSession() {

        this.deviceSessionId = null;
        this.deviceRCSessionInfo = null;
        // Losing either side resets the whole status, not only the bits that side added.
        this.sessionStatus = 0;

        if(this.rcEventListener != null) {
            this.rcEventListener.onDeviceSessionClosed();
        }
    }

    public synchronized void removeBrowserSession() {

        this.browserSessionId = null;
        this.browserRCSessionInfo = null;
        this.sessionStatus = 0;

        if(this.rcEventListener != null) {
            this.rcEventListener.onBrowserSessionClosed();
        }
    }

    public RCSessionInfo getDeviceRCSessionInfo() {
        return this.deviceRCSessionInfo;
    }

    public RCSessionInfo getBrowserRCSessionInfo() {
        return this.browserRCSessionInfo;
    }

    public String getDeviceSessionId() {
        return this.deviceSessionId;
    }

    public String getBrowserSessionId() {
        return this.browserSessionId;
    }

    public void sendData(Session session, byte[] dataBytes) {

        try {

            if(session != null) {
                // Locks on the session so that sends from different threads to the same socket run
                // one after another.
                synchronized(session) {
                    session.getBasicRemote().sendBinary(ByteBuffer.wrap(dataBytes));
                }
            }
        }
        catch(Exception e) {
            // Send failures, including sends on a closed socket, are printed and dropped, so
            // callers get no signal.
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    public int getSessionStatus() {
        return this.sessionStatus;
    }

    public synchronized void addSessionStatus(int sessionStatus) {
        this.sessionStatus |= sessionStatus;
    }


}
