/*
 * WebSocket endpoint at /wb/{token} for the browser side of a remote-control pair. A connection is
 * kept only if its path token equals the token held by RCDataManager, and it is then stored as the
 * browser entry in the shared RCSessionManager. Each binary frame goes to native
 * processBrowserFrame, and a false result or an exception closes the socket. Closing the current
 * browser socket also closes the device socket, so the pair ends together.
 */
package sw.programme.endecloudserver.handler;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sw.programme.endecloudserver.manager.RCDataManager;
import sw.programme.endecloudserver.manager.RCSessionManager;
import sw.programme.endecloudserver.model.RCSessionInfo;

@ServerEndpoint("/wb/{token}")
public final class RCBrowserWebSocketHandler {

    private final Logger logger;
    private final RCSessionManager rcSessionManager;
    private final RCDataManager rcDataManager;

    /**
     * Every instance looks up the same two singletons, so all browser connections share one token
     * and one session pair.
     */
    public RCBrowserWebSocketHandler() {
        this.logger = LoggerFactory.getLogger(RCBrowserWebSocketHandler.class);
        this.rcSessionManager = RCSessionManager.getInstance();
        this.rcDataManager = RCDataManager.getInstance();
    }

    @OnOpen
    public void onOpen(Session session, @PathParam("token") String token) {

        // Set on a rejected token or any exception, so the finally block closes the socket instead
        // of leaving it open.
        boolean hasError = false;

        try {

            // Until setRcToken is called the stored token is null and equals returns false, so
            // every browser is turned away.
            if(!token.equals(rcDataManager.getRcToken())) {
                hasError = true;
                return;
            }

            String sessionId = session.getId();
            logger.info("[RC] browser connected (session id: " + sessionId + ")");

            // Overwrites any earlier browser entry without closing that socket; the timestamp
            // records when this connection was accepted.
            rcSessionManager.setBrowserSession(sessionId, new RCSessionInfo(session, System.currentTimeMillis()));
        }
        catch(Exception e) {
            hasError = true;
            logger.error(e.toString(), e);
        }
        finally {
            if(hasError) {
                try {
                    session.close();
                }
                catch(Exception e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    @OnMessage
    public void onBinaryMessage(byte[] payloadBytes, Session session) {

        boolean hasError = false;

        try {

            // The token is read again for each frame, so a token changed through setRcToken
            // applies to sockets that are already open.
            if(!rcDataManager.processBrowserFrame(session, payloadBytes, rcDataManager.getRcToken(), rcSessionManager)) {
                hasError = true;
            }
        }
        catch(Exception e) {
            hasError = true;
            logger.error(e.toString(), e);
        }
        finally {
            if(hasError) {
                try {
                    session.close();
                }
                catch(Exception e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {

        try {

            logger.info("[RC] browser closed (reason: " + reason.toString() + ")");

            // A socket that is no longer the current browser entry, replaced or turned away, leaves
            // the pair alone.
            if(!session.getId().equals(rcSessionManager.getBrowserSessionId())) {
                return;
            }

            // Cleared before the device socket is closed, so the device's onClose finds no browser
            // entry and does not close this socket a second time.
            rcSessionManager.removeBrowserSession();

            RCSessionInfo deviceRCSessionInfo = rcSessionManager.getDeviceRCSessionInfo();
            if(deviceRCSessionInfo != null && deviceRCSessionInfo.getSession() != null) {
                deviceRCSessionInfo.getSession().close();
            }
        }
        catch(Exception e) {
            logger.error(e.toString(), e);
        }
    }

    @OnError
    public void onError(Session session, Throwable error) {

        try {

            // Unlike onClose there is no id check, so an error on any browser socket, current or
            // not, closes and clears both entries.
            logger.error("[RC] browser error (error: " + error.toString() + ")");

            RCSessionInfo deviceRCSessionInfo = rcSessionManager.getDeviceRCSessionInfo();
            if(deviceRCSessionInfo != null && deviceRCSessionInfo.getSession() != null) {
                deviceRCSessionInfo.getSession().close();
            }
            RCSessionInfo browserRCSessionInfo = rcSessionManager.getBrowserRCSessionInfo();
            if(browserRCSessionInfo != null && browserRCSessionInfo.getSession() != null) {
                browserRCSessionInfo.getSession().close();
            }
            rcSessionManager.removeDeviceSession();
            rcSessionManager.removeBrowserSession();
        }
        catch(Exception e) {
            logger.error(e.toString(), e);
        }
    }
}
