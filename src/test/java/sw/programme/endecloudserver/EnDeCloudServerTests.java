/*
 * Runs the whole server on a random HTTP port against a fresh SQLite file seeded from
 * test-data.sql, and drives it the way real clients do. One admin console STOMP session and one
 * device STOMP session are opened once for the class and shared by the tests. Replies are
 * collected in blocking queues that tests poll with timeouts. Remote-control tests also open raw
 * binary WebSockets on the fixed RC port. Because sessions and server state carry over between
 * tests, tests clear or drain the queues they read, and each remote-control run first waits for
 * the RC port to close.
 */
package sw.programme.endecloudserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.RCSessionManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.service.CLRemoteControlService;
import sw.programme.endecloudserver.type.DeviceModel;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.sql.init.data-locations=classpath:test-data.sql")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EnDeCloudServerTests {

    /**
     * The HTTP port the server bound, injected once it has started.
     */
    @LocalServerPort
    private int port;

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private CLRemoteControlService clRemoteControlService;

    private final WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());

    private HttpClient adminHttp;
    private StompSession device;
    private BlockingQueue<Map<String, Object>> deviceResponses;
    private StompSession console;
    private BlockingQueue<Map<String, Object>> consoleResponses;
    private BlockingQueue<Map<String, Object>> deviceRows;

    @DynamicPropertySource
    static void store(DynamicPropertyRegistry registry) throws Exception {
        // A new temp file per run keeps the database free of earlier runs; @DynamicPropertySource
        // sets the URL before the context starts.
        Path store = Files.createTempFile("endecloud", ".db");
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + store);
    }

    @BeforeAll
    void connect() throws Exception {
        // Payloads go to and from JSON, so replies arrive as Map and small numbers as Integer,
        // which is why codes compare equal to int literals.
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        // The console connection carries the admin's session cookie, so its handshake sees a
        // logged-in principal.
        adminHttp = login("admin");
        console = connect(GeneralDefines.WS_ENDPOINT_CONSOLE_USER, adminHttp);
        // A /user/... subscription reaches only this connection, since its user name is its own
        // handshake UUID.
        consoleResponses = subscribe(console, "/user/queue/console/server/response");
        deviceRows = subscribe(console, "/topic/console/device/status");
        // Devices connect with no cookies, which the security rules allow for this endpoint only.
        device = connect(GeneralDefines.WS_ENDPOINT_DEVICE, null);
        deviceResponses = subscribe(device, "/user/queue/server/response");
        // Gives the SUBSCRIBE frames time to reach the broker before any test sends, so early
        // replies are not missed.
        Thread.sleep(300);
    }

    @Test
    void deviceStatusIsAnsweredAndPublished() throws Exception {
        // Rows left over from earlier tests would otherwise be read as this report's row.
        deviceRows.clear();
        // The v2 endpoint takes the short keys that report() builds.
        device.send("/app/v2/update/device", report("RK25", "SN003"));
        Map<String, Object> response = deviceResponses.poll(5, TimeUnit.SECONDS);
        assertEquals(200, response.get("code"));
        // Alias, profile and group names come from the seeded store for SN003.
        assertEquals("Scanner 3", data(response).get("alias"));
        Map<String, Object> row = deviceRows.poll(5, TimeUnit.SECONDS);
        assertEquals("SN003", row.get("sn"));
        assertEquals("Default", row.get("pfName"));
        assertEquals("Warehouse", row.get("groupName"));
        assertEquals(true, row.get("rcSupported"));
        // The device session is now registered under SN003's serial.
        assertNotNull(sessionManager.getSessionId("SN003"));

        // The unversioned endpoint takes the long field names.
        Map<String, Object> named = new HashMap<>(Map.of("model", "RK25", "serialNumber", "SN004", "batteryCapacity", 80));
        device.send("/app/update/device", named);
        assertEquals(200, deviceResponses.poll(5, TimeUnit.SECONDS).get("code"));
        assertEquals("SN004", deviceRows.poll(5, TimeUnit.SECONDS).get("sn"));

        // a second report within the minute publishes no row
        device.send("/app/update/device", named);
        assertEquals(200, deviceResponses.poll(5, TimeUnit.SECONDS).get("code"));
        // A short wait is enough to show that no row is published.
        assertNull(deviceRows.poll(500, TimeUnit.MILLISECONDS));

        // An unknown device gives 400, and so does an empty serial number.
        device.send("/app/v2/update/device", report("RS51", "SN999"));
        assertEquals(400, deviceResponses.poll(5, TimeUnit.SECONDS).get("code"));
        device.send("/app/v2/update/device", report("RS51", ""));
        assertEquals(400, deviceResponses.poll(5, TimeUnit.SECONDS).get("code"));
    }

    @Test
    void remoteControlRunsFromStartToStop() throws Exception {
        // Leaves SN001 in remote control with the RC server listening.
        Map<String, Object> rci = startRemoteControl();

        // a repeated ENABLED restarts the server for the same run
        reportEnabled();
        // The token must not change on the repeated ENABLED.
        assertEquals(rci.get("token"), clRemoteControlService.getRcToken());
        // Gives the restart time to finish before the port is probed.
        Thread.sleep(500);
        awaitRCServer(true);

        // A second start while a run is active is refused with 403 and a message.
        console.send("/app/perform/remote/control", Map.of("action", "start", "deviceId", 1));
        Map<String, Object> busy = consoleResponses.poll(5, TimeUnit.SECONDS);
        assertEquals(403, busy.get("code"));
        assertEquals("Remote control service is being used.", busy.get("data"));

        // A path other than the device's URI is closed by the RC server; the test only waits for
        // the close.
        RCClient intruder = open("/wa/wrong");
        intruder.closed.get(5, TimeUnit.SECONDS);

        // Connecting the device side makes the server tell the console to show remote control,
        // with a URL to open.
        RCClient deviceRC = open((String) rci.get("uri"));
        Map<String, Object> show = consoleResponses.poll(5, TimeUnit.SECONDS);
        assertEquals("SHOW_REMOTE_CONTROL", show.get("command"));
        String url = (String) data(show).get("url");
        // The page embeds the token inside an escaped JSON string, so the expected text has
        // backslash-quoted quotes.
        assertTrue(get(adminHttp, url).contains("\\\"t\\\":\\\"" + rci.get("token") + "\\\""));
        assertTrue(get(adminHttp, url).contains("Something went wrong!"));

        // The browser side joins by token. Binary frames are then relayed both ways with their
        // lengths kept: 2 bytes in one direction, 3 in the other.
        RCClient browser = open(GeneralDefines.RC_BROWSER_BASE_URI + "/" + rci.get("token"));
        browser.session.sendMessage(new BinaryMessage(new byte[] {4, 5}));
        assertEquals(2, deviceRC.frames.poll(5, TimeUnit.SECONDS).length);
        deviceRC.session.sendMessage(new BinaryMessage(new byte[] {1, 2, 3}));
        assertEquals(3, browser.frames.poll(5, TimeUnit.SECONDS).length);

        // A time update from the console is confirmed and forwarded to the device as a
        // REMOTE_CONTROL_REPORT. The report carries checksum ck1 rather than the reported ck,
        // which shows the checksum comes from the stored row.
        console.send("/app/update/remote/control/time", Map.of("timeMillis", 1234));
        assertEquals(200, consoleResponses.poll(5, TimeUnit.SECONDS).get("code"));
        Map<String, Object> report = deviceResponses.poll(5, TimeUnit.SECONDS);
        assertEquals("REMOTE_CONTROL_REPORT", report.get("command"));
        assertEquals(1234, data(report).get("timeMillis"));
        assertEquals("ck1", ((Map<?, ?>) data(report).get("deviceCheck")).get("checksum"));

        // Stopping sends STOP_REMOTE_CONTROL with profile id 1 to the device and confirms to the
        // console. Both RC sockets then close and the RC port stops listening.
        console.send("/app/perform/remote/control", Map.of("action", "stop", "deviceId", 1));
        Map<String, Object> stop = deviceResponses.poll(5, TimeUnit.SECONDS);
        assertEquals("STOP_REMOTE_CONTROL", stop.get("command"));
        assertEquals(1, data(stop).get("profileId"));
        assertEquals(200, consoleResponses.poll(5, TimeUnit.SECONDS).get("code"));
        deviceRC.closed.get(5, TimeUnit.SECONDS);
        browser.closed.get(5, TimeUnit.SECONDS);
        awaitRCServer(false);
    }

    @Test
    void closingOneSideEndsRemoteControl() throws Exception {
        Map<String, Object> rci = startRemoteControl();
        RCClient staleRC = open((String) rci.get("uri"));
        // Discards the SHOW_REMOTE_CONTROL message that each device-side connect produces.
        consoleResponses.poll(5, TimeUnit.SECONDS);
        RCClient browser = open(GeneralDefines.RC_BROWSER_BASE_URI + "/" + rci.get("token"));

        // the device reconnects, and the close of its old socket keeps the pair
        RCClient deviceRC = open((String) rci.get("uri"));
        consoleResponses.poll(5, TimeUnit.SECONDS);
        // Closing the old socket after the reconnect must not break the new pair, so a 1-byte
        // frame still reaches the new device socket.
        staleRC.session.close();
        staleRC.closed.get(5, TimeUnit.SECONDS);
        browser.session.sendMessage(new BinaryMessage(new byte[] {1}));
        assertEquals(1, deviceRC.frames.poll(5, TimeUnit.SECONDS).length);

        // Closing the browser side closes the device side and stops the service.
        browser.session.close();
        deviceRC.closed.get(5, TimeUnit.SECONDS);
        awaitRCServer(false);
        assertFalse(clRemoteControlService.isServiceRunning());
    }

    @Test
    void watchdogStopsStaleRemoteControl() throws Exception {
        Map<String, Object> rci = startRemoteControl();
        RCClient deviceRC = open((String) rci.get("uri"));
        consoleResponses.poll(5, TimeUnit.SECONDS);

        // Backdates the device RC session by 61 seconds. The test expects the scheduled check to
        // close the device socket within 25 s.
        RCSessionManager.getInstance().getDeviceRCSessionInfo().setTimeMillis(System.currentTimeMillis() - 61_000);
        deviceRC.closed.get(25, TimeUnit.SECONDS);
        awaitRCServer(false);
        assertFalse(clRemoteControlService.isServiceRunning());
    }

    @Test
    void remoteControlRequestsAreRefused() throws Exception {
        // A login without the admin or manager role is refused with 403.
        StompSession viewer = connect(GeneralDefines.WS_ENDPOINT_CONSOLE_USER, login("viewer"));
        BlockingQueue<Map<String, Object>> viewerResponses = subscribe(viewer, "/user/queue/console/server/response");
        // Lets the subscription settle before sending.
        Thread.sleep(300);
        viewer.send("/app/perform/remote/control", Map.of("action", "start", "deviceId", 1));
        assertEquals(403, viewerResponses.poll(5, TimeUnit.SECONDS).get("code"));
        viewer.disconnect();

        // An unknown action and a zero time each give 400.
        console.send("/app/perform/remote/control", Map.of("action", "pause", "deviceId", 1));
        assertEquals(400, consoleResponses.poll(5, TimeUnit.SECONDS).get("code"));
        console.send("/app/update/remote/control/time", Map.of("timeMillis", 0));
        assertEquals(400, consoleResponses.poll(5, TimeUnit.SECONDS).get("code"));

        // Device 3 lacks remote-control support, so the start is refused with a message.
        console.send("/app/perform/remote/control", Map.of("action", "start", "deviceId", 3));
        assertEquals("This device does not support remote control presently.", consoleResponses.poll(5, TimeUnit.SECONDS).get("data"));

        // a device that reported and then disconnected is offline
        StompSession gone = connect(GeneralDefines.WS_ENDPOINT_DEVICE, null);
        gone.send("/app/v2/update/device", report("RS51", "SN002"));
        // Waits until the report has registered the session, so the disconnect cannot come first.
        awaitTrue(() -> sessionManager.getSessionId("SN002") != null);
        gone.disconnect();
        // The entry survives the disconnect with connected false, after which a start for device 2
        // gives 400 and "Device is offline".
        awaitTrue(() -> !enDeCloudDataManager.deviceTmpMap.get(enDeCloudDataManager.getDeviceKey("RS51", "SN002")).isConnected());
        console.send("/app/perform/remote/control", Map.of("action", "start", "deviceId", 2));
        Map<String, Object> offline = consoleResponses.poll(5, TimeUnit.SECONDS);
        assertEquals(400, offline.get("code"));
        assertEquals("Device is offline", offline.get("data"));
    }

    @Test
    void dataManagerReadsTheStore() {
        assertEquals(1, enDeCloudDataManager.executeGetDevice("RS51", "SN001").getId());
        // Model and serial number must both match.
        assertNull(enDeCloudDataManager.executeGetDevice("RK25", "SN001"));
        assertEquals("SN002", enDeCloudDataManager.executeGetDeviceById(2).getSerialNumber());
        assertNull(enDeCloudDataManager.executeGetDeviceById(99));
        assertEquals("Default", enDeCloudDataManager.getProfileFromMap(1).getName());
        // Missing ids give null rather than an exception.
        assertNull(enDeCloudDataManager.getProfileFromMap(99));
        assertEquals("Warehouse", enDeCloudDataManager.getDeviceGroupNameFromMap(1));
        // Device 2 has no group name, so the lookup gives null.
        assertNull(enDeCloudDataManager.getDeviceGroupNameFromMap(2));
    }

    @Test
    void deviceModelIsFoundInTheModelName() {
        // The expected results show that matching ignores case and accepts extra text after the
        // model name, and that no match gives UNKNOWN.
        assertEquals(DeviceModel.RS51, DeviceModel.getDeviceModel("rs51-A"));
        assertEquals(DeviceModel.HERA51, DeviceModel.getDeviceModel("HERA51"));
        assertEquals(DeviceModel.UNKNOWN, DeviceModel.getDeviceModel("XY10"));
    }

    /**
     * Reports SN001, asks for remote control and reports it enabled, then waits for the RC server.
     */
    private Map<String, Object> startRemoteControl() throws Exception {
        // Any run left by an earlier test must be fully gone before a new one starts.
        awaitRCServer(false);
        // SN001 reports so that its session is known; the reply and any published row are then
        // discarded.
        device.send("/app/v2/update/device", report("RS51", "SN001"));
        deviceResponses.poll(5, TimeUnit.SECONDS);
        deviceRows.clear();

        console.send("/app/perform/remote/control", Map.of("action", "start", "deviceId", 1));
        assertEquals(200, consoleResponses.poll(5, TimeUnit.SECONDS).get("code"));
        Map<String, Object> start = deviceResponses.poll(5, TimeUnit.SECONDS);
        assertEquals("START_REMOTE_CONTROL", start.get("command"));
        // The start command carries the feature check masked to the remote-control bits, 3 here,
        // and the rci connection info used below.
        assertEquals(3, ((Map<?, ?>) data(start).get("fc")).get("featureSupport"));

        // The device's ENABLED report makes the server start the RC listener.
        reportEnabled();
        awaitRCServer(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> rci = (Map<String, Object>) data(start).get("rci");
        return rci;
    }

    private void reportEnabled() throws Exception {
        device.send("/app/update/remote/control/status",
                Map.of("model", "RS51", "serialNumber", "SN001", "remoteControlStatus", "ENABLED"));
        assertEquals(200, deviceResponses.poll(5, TimeUnit.SECONDS).get("code"));
    }

    /**
     * Builds a v2 status report with short keys and all values as strings. It is built in two
     * steps because Map.of takes at most ten pairs and the report has fourteen.
     */
    private static Map<String, String> report(String model, String sn) {
        Map<String, String> report = new HashMap<>(Map.of("mod", model, "sn", sn, "osnm", "Android", "osver", "11",
                "oscb", "b1", "agver", "2.0", "btcap", "90", "wfsig", "-50", "ip", "192.0.2.9", "ftsp", "3"));
        report.putAll(Map.of("ts", "0", "cols", "", "cksum", "ck", "pfid", "1"));
        return report;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }

    /**
     * Logs in through the form. It fetches /login for the CSRF token, then posts the user name as
     * both user name and password. The cookie manager keeps the session cookie for later calls.
     */
    private HttpClient login(String user) throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The pattern depends on the attribute order of the generated hidden input.
        Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"")
                .matcher(get(http, "http://localhost:" + port + "/login"));
        assertTrue(csrf.find());
        http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=" + user + "&_csrf=" + csrf.group(1)))
                .build(), HttpResponse.BodyHandlers.ofString());
        return http;
    }

    private static String get(HttpClient http, String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Copies the HTTP client's cookies into the handshake headers, so the WebSocket shares the
     * logged-in session; a null http gives an anonymous connection.
     */
    private StompSession connect(String endpoint, HttpClient http) throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        if (http != null) {
            // The cast holds because login() builds the client with a CookieManager.
            CookieManager cookies = (CookieManager) http.cookieHandler().get();
            cookies.getCookieStore().getCookies().forEach(cookie -> headers.add("Cookie", cookie.toString()));
        }
        return stompClient.connect("ws://localhost:" + port + endpoint, headers, new StompSessionHandlerAdapter() {})
                .get(5, TimeUnit.SECONDS);
    }

    /**
     * Each frame is decoded to a Map and queued, so tests can poll for it with a timeout.
     */
    private static BlockingQueue<Map<String, Object>> subscribe(StompSession session, String destination) {
        BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                queue.add((Map<String, Object>) payload);
            }
        });
        return queue;
    }

    /**
     * Opens a raw binary WebSocket to the fixed RC port and waits up to 5 s for the handshake.
     */
    private static RCClient open(String path) throws Exception {
        RCClient client = new RCClient();
        client.session = new StandardWebSocketClient()
                .doHandshake(client, "ws://localhost:" + GeneralDefines.RC_WS_PORT + path).get(5, TimeUnit.SECONDS);
        return client;
    }

    /**
     * Probes the RC port with a plain TCP connect: a successful connect means it is listening, a
     * failed one means it is not.
     */
    private static void awaitRCServer(boolean listening) throws Exception {
        awaitTrue(() -> {
            try (Socket socket = new Socket("localhost", GeneralDefines.RC_WS_PORT)) {
                return listening;
            } catch (Exception e) {
                return !listening;
            }
        });
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s in all, then checks once more so that a timeout
     * fails the test.
     */
    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Test-side RC socket that queues each binary frame's bytes and completes closed with the
     * close status.
     */
    private static class RCClient extends BinaryWebSocketHandler {
        private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        private final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
        private WebSocketSession session;

        @Override
        protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
            // Copies the payload into a byte array so tests can check its length.
            byte[] bytes = new byte[message.getPayloadLength()];
            message.getPayload().get(bytes);
            frames.add(bytes);
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
            closed.complete(status);
        }
    }
}
