/*
 * Runs an embedded Jetty WebSocket server that joins one device and one browser for a
 * remote-control session, and stops it when both sides are done. A caller first sets the device,
 * token and console session id, then calls startService, which builds and starts the server on a
 * single background thread. Session open and close callbacks from RCSessionManager, registered in
 * init, record which sides have connected and disconnected as bit flags. When the flags show the
 * session is over, or a scheduled check finds a session timestamp over a minute old, stopService
 * closes the sessions and stops the server. All shared state is guarded by this instance's
 * monitor.
 */
package sw.programme.endecloudserver.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.handler.RCBrowserWebSocketHandler;
import sw.programme.endecloudserver.handler.RCDeviceWebSocketHandler;
import sw.programme.endecloudserver.listener.RCEventListener;
import sw.programme.endecloudserver.manager.RCDataManager;
import sw.programme.endecloudserver.manager.RCSessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.RCSessionInfo;
import sw.programme.endecloudserver.type.ConsoleCommand;

@Service
public class CLRemoteControlService implements RCEventListener {

    /**
     * A session whose timestamp is more than 60,000 ms behind the current time makes checkService
     * stop the service.
     */
    private static final int MAX_TIME_DIFF_MILLIS = 60000;
    // bit flags for sessionEstablishedTypes / sessionClosedTypes
    private static final int SESSION_TYPE_DEVICE = 1;
    /**
     * Distinct bits, so both sides can be held in one int: 1 | 2 = 3 means device and browser.
     */
    private static final int SESSION_TYPE_BROWSER = 2;

    @Autowired
    private CustomServerConfiguration customServerConfiguration;
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    private final Logger logger = LoggerFactory.getLogger(CLRemoteControlService.class);
    /**
     * Supplies the device and browser session info that checkService and stopService read.
     */
    private final RCSessionManager rcSessionManager = RCSessionManager.getInstance();
    private final RCDataManager rcDataManager = RCDataManager.getInstance();

    /**
     * A single thread runs the server tasks one at a time, so a new start queues behind an earlier
     * task still blocked in join until that server stops.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Assigned on the executor thread when a run starts, and cleared by the stop thread only if it
     * still holds the server that thread stopped.
     */
    private Server webSocketServer;
    private Device device;
    private String rcToken;
    private String consoleSessionId;
    private long lastUpdateTimeMillis;
    /**
     * Bits of the sides that have opened, or closed, since the last start or stop; both are reset
     * to 0 there.
     */
    private int sessionEstablishedTypes = 0;
    private int sessionClosedTypes = 0;
    private boolean rcBrowserUrlUsed;

    public synchronized Device getDevice() {
        return device;
    }

    public synchronized void setDevice(Device device) {
        this.device = device;
    }

    public synchronized String getRcToken() {
        return rcToken;
    }

    /**
     * Also pushes the token to rcDataManager, so the two copies agree; stopService clears both.
     */
    public synchronized void setRcToken(String rcToken) {
        this.rcToken = rcToken;
        rcDataManager.setRcToken(rcToken);
    }

    public synchronized String getConsoleSessionId() {
        return consoleSessionId;
    }

    public synchronized void setConsoleSessionId(String consoleSessionId) {
        this.consoleSessionId = consoleSessionId;
    }

    public synchronized void setLastUpdateTimeMillis(long timeMillis) {
        this.lastUpdateTimeMillis = timeMillis;
    }

    public synchronized boolean isRcBrowserUrlUsed() {
        return rcBrowserUrlUsed;
    }

    public synchronized void setRcBrowserUrlUsed(boolean rcBrowserUrlUsed) {
        this.rcBrowserUrlUsed = rcBrowserUrlUsed;
    }

    @PostConstruct
    private void init() {
        // Without this registration the session callbacks below would never reach this service.
        rcSessionManager.setRcEventListener(this);
    }

    @PreDestroy
    private void destroy() {
        // Stopping the server first lets the executor task return from join, so shutdown can
        // finish.
        stopService();
        executorService.shutdown();
    }


    /**
     * First runs 10 s after startup, then 10 s after each run ends.
     */
    @Scheduled(fixedDelay = 10_000, initialDelay = 10_000)
    private void checkService() {
        try {
            // Returns early when there is no running server, device or token, so no timeout is
            // judged without a run.
            if (!isServiceRunning()) {
                return;
            }

            // Repeats the close-flag test here so a run whose sessions have all closed is still
            // stopped.
            if (isServiceShouldBeStopped()) {
                logger.info("[RC] Trying to stopping service... (c2)");
                stopService();
                return;
            }

            RCSessionInfo deviceRCSessionInfo = rcSessionManager.getDeviceRCSessionInfo();
            RCSessionInfo browserRCSessionInfo = rcSessionManager.getBrowserRCSessionInfo();
            long currentTimeMillis = System.currentTimeMillis();

            // A timestamp of 0 or less is skipped. Example: timestamp 100,000, now 170,000,
            // difference 70,000 > 60,000, so the service stops.
            if (deviceRCSessionInfo != null && deviceRCSessionInfo.getTimeMillis() > 0
                    && (currentTimeMillis - deviceRCSessionInfo.getTimeMillis()) > MAX_TIME_DIFF_MILLIS) {
                logger.info("[RC] Trying to stopping service... (c3)");
                stopService();
                return;
            }

            if (browserRCSessionInfo != null && browserRCSessionInfo.getTimeMillis() > 0
                    && (currentTimeMillis - browserRCSessionInfo.getTimeMillis()) > MAX_TIME_DIFF_MILLIS) {
                logger.info("[RC] Trying to stopping service... (c4)");
                stopService();
            }
        }
        catch (Exception ex) {
            // Errors are logged here and are not thrown out of the scheduled method.
            logger.error(ex.toString(), ex);
        }
    }

    @Override
    public synchronized void onDeviceSessionEstablished() {
        logger.info("[RC] device session established");
        sessionEstablishedTypes |= SESSION_TYPE_DEVICE;

        String rcChecksum = rcDataManager.generateRCChecksum(rcToken);
        String rcUrl = String.format("http://%s:%s/rc/%s/%s", customServerConfiguration.getServerAddress(),
                customServerConfiguration.getServerPort(), rcToken, rcChecksum);
        Map<String, String> data = new HashMap<>();
        data.put("url", rcUrl);

        HttpStatus status = HttpStatus.OK;
        MessageDataResponse payload = new MessageDataResponse(status.value(), status.name(),
                ConsoleCommand.SHOW_REMOTE_CONTROL.name(), data);

        // Goes to the console user named by consoleSessionId, which must be set before the device
        // connects.
        messagingTemplate.convertAndSendToUser(consoleSessionId, "/queue/console/server/response", payload);
    }

    @Override
    public synchronized void onBrowserSessionEstablished() {
        logger.info("[RC] browser session established");
        sessionEstablishedTypes |= SESSION_TYPE_BROWSER;
    }

    @Override
    public synchronized void onDeviceSessionClosed() {
        logger.info("[RC] device session closed");
        sessionClosedTypes |= SESSION_TYPE_DEVICE;

        // A device close alone may end the session, depending on which sides had opened.
        if (isServiceShouldBeStopped()) {
            logger.info("[RC] Trying to stopping service... (c5)");
            stopService();
        }
    }

    @Override
    public synchronized void onBrowserSessionClosed() {
        logger.info("[RC] browser session closed");
        sessionClosedTypes |= SESSION_TYPE_BROWSER;

        // A browser close can end the session even when no side was recorded as opened.
        if (isServiceShouldBeStopped()) {
            logger.info("[RC] Trying to stopping service... (c6)");
            stopService();
        }
    }

    public synchronized boolean isServiceRunning() {
        // After stopService clears the device and token this returns false at once, even while the
        // stop thread is still shutting the server down.
        return webSocketServer != null && webSocketServer.isRunning()
                && device != null
                && rcToken != null && !rcToken.isEmpty();
    }

    /**
     * Needs a device with a non-empty ip and a non-empty token; otherwise returns false without
     * touching the server.
     */
    public synchronized boolean startService() {
        try {
            if (device == null || device.getIp() == null || device.getIp().isEmpty()
                    || rcToken == null || rcToken.isEmpty()) {
                return false;
            }

            // The earlier server is stopped, while this run keeps its device and token.
            if (webSocketServer != null) {
                logger.info("[RC] Trying to stopping service... (c7)");
                // stopService clears device and token, so they are saved and restored afterwards;
                // setRcToken restores rcDataManager's copy too.
                Device startDevice = device;
                String startRcToken = rcToken;
                stopService();
                device = startDevice;
                setRcToken(startRcToken);
            }

            // Fresh flags, so closes from an earlier run cannot count toward stopping this one.
            sessionEstablishedTypes = 0;
            sessionClosedTypes = 0;

            // Returns true once the task is queued, not once the server listens; a start failure
            // inside the task is only logged.
            executorService.execute(() -> {
                try {
                    logger.info("[RC] Starting service...");

                    // Set under the lock so the synchronized methods see the new server.
                    synchronized (CLRemoteControlService.this) {
                        webSocketServer = new Server();
                    }
                    ServerConnector connector = new ServerConnector(webSocketServer);
                    connector.setPort(GeneralDefines.RC_WS_PORT);
                    webSocketServer.addConnector(connector);

                    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
                    context.setContextPath("/");
                    webSocketServer.setHandler(context);

                    JavaxWebSocketServletContainerInitializer.configure(context, (servletContext, wsContainer) -> {
                        // 2 * 1024 * 1024 = 2,097,152 bytes per binary message buffer, and
                        // sessions idle for 60,000 ms time out.
                        final int maxBufferSize = 2 * 1024 * 1024;
                        wsContainer.setDefaultMaxBinaryMessageBufferSize(maxBufferSize);
                        wsContainer.setDefaultMaxSessionIdleTimeout(60_000);
                        wsContainer.addEndpoint(RCBrowserWebSocketHandler.class);
                        // Both endpoints share one server and port, so one run serves the device
                        // and the browser together.
                        wsContainer.addEndpoint(RCDeviceWebSocketHandler.class);
                    });

                    // blocks this executor thread until the server stops
                    webSocketServer.start();
                    webSocketServer.join();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            });

            return true;
        }
        catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }

        return false;
    }

    public synchronized boolean stopService() {
        try {
            if (webSocketServer != null) {
                // Tracks whether any session was closed, so the pause below happens only then.
                boolean sessionClosing = false;
                RCSessionInfo deviceRCSessionInfo = rcSessionManager.getDeviceRCSessionInfo();
                if (deviceRCSessionInfo != null && deviceRCSessionInfo.getSession() != null) {
                    deviceRCSessionInfo.getSession().close();
                    sessionClosing = true;
                }
                RCSessionInfo browserRCSessionInfo = rcSessionManager.getBrowserRCSessionInfo();
                if (browserRCSessionInfo != null && browserRCSessionInfo.getSession() != null) {
                    browserRCSessionInfo.getSession().close();
                    sessionClosing = true;
                }

                if (sessionClosing) {
                    // Sleeps 1000 ms while holding the lock before the server is stopped.
                    Thread.sleep(1000);
                }

                // Stopping runs on its own thread, so stopService returns without waiting.
                // webSocketServer is set to null only after stop and destroy complete, and only
                // while it still holds the server that this thread stopped.
                Server stoppingServer = webSocketServer;
                Thread stopServiceThread = new Thread(() -> {
                    try {
                        stoppingServer.stop();
                        stoppingServer.destroy();
                        synchronized (CLRemoteControlService.this) {
                            if (webSocketServer == stoppingServer) {
                                webSocketServer = null;
                            }
                        }
                        logger.info("[RC] Service stopped");
                    } catch (Exception ex) {
                        logger.error("[RC] Stop service error: " + ex.toString());
                    }
                });
                stopServiceThread.start();
            }

            // Cleared at once, not after the stop thread ends, so a start right after this sees no
            // running service.
            device = null;
            rcToken = null;
            rcDataManager.setRcToken(null);
            lastUpdateTimeMillis = 0;
            rcBrowserUrlUsed = false;
            sessionEstablishedTypes = 0;
            sessionClosedTypes = 0;

            return true;
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * Example decisions: opened 3 and closed 3 gives true (1); opened 3 and closed 1 gives false;
     * opened 1 and closed 1 gives true (2); opened 0 or 2 with closed 2 gives true (3).
     */
    private synchronized boolean isServiceShouldBeStopped() {
        boolean result = false;

        // With both sides opened, both must close before stopping.
        if ((sessionEstablishedTypes & SESSION_TYPE_DEVICE) > 0 && (sessionEstablishedTypes & SESSION_TYPE_BROWSER) > 0) {
            if ((sessionClosedTypes & SESSION_TYPE_DEVICE) > 0 && (sessionClosedTypes & SESSION_TYPE_BROWSER) > 0) {
                logger.info("[RC] service should be stopped (1)");
                result = true;
            }
        }
        else if ((sessionEstablishedTypes & SESSION_TYPE_DEVICE) > 0) {
            if ((sessionClosedTypes & SESSION_TYPE_DEVICE) > 0) {
                logger.info("[RC] service should be stopped (2)");
                result = true;
            }
        }
        else if ((sessionClosedTypes & SESSION_TYPE_BROWSER) > 0) {
            logger.info("[RC] service should be stopped (3)");
            result = true;
        }

        return result;
    }
}
