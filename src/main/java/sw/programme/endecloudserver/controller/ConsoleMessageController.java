/*
 * Handles two STOMP messages sent by console users about remote control of a device.
 * performRemoteControl checks the role and payload, turns the action text into a start or stop
 * command and loads the device. On start it stores the console session, the device and a new token
 * in the shared CLRemoteControlService, then pushes connection info to the device's user queue. On
 * stop it ends that service and sends the device fresh check data. remoteControlReport records the
 * console's latest time in the same service and forwards it to the held device. Both answer the
 * caller through the user response queue and turn EnDeCloudException codes into HTTP statuses.
 */
package sw.programme.endecloudserver.controller;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;

import sw.programme.endecloudserver.configuration.CustomServerConfiguration;
import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.RCDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceCheck;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.FeatureCheck;
import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.model.RCInfo;
import sw.programme.endecloudserver.model.RemoteControlActionMessageData;
import sw.programme.endecloudserver.model.RemoteControlReportData;
import sw.programme.endecloudserver.model.RemoteControlReportMessageData;
import sw.programme.endecloudserver.service.CLRemoteControlService;
import sw.programme.endecloudserver.type.DeviceCommand;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.EnDeCloudException;
import sw.programme.endecloudserver.type.ServerCommand;
import sw.programme.endecloudserver.type.UserRole;

@Controller
public class ConsoleMessageController extends BaseMessageController {

    private final Logger logger = LoggerFactory.getLogger(ConsoleMessageController.class);

    /**
     * Taken from the RCDataManager singleton rather than injected, so every caller shares the same
     * token generator.
     */
    private final RCDataManager rcDataManager = RCDataManager.getInstance();

    @Autowired private EnDeCloudDataManager enDeCloudDataManager;
    @Autowired private SessionManager sessionManager;
    @Autowired private SimpMessagingTemplate messagingTemplate;
    @Autowired private CLRemoteControlService clRemoteControlService;
    @Autowired private CustomServerConfiguration customServerConfiguration;

    /**
     * Actions are matched with equals, so the text is case-sensitive: "Start" is not recognised
     * and gets a 400.
     */
    private final static String REMOTE_CONTROL_ACTION_START = "start";
    private final static String REMOTE_CONTROL_ACTION_STOP = "stop";

    /**
     * The return value goes back to the calling console on /queue/console/server/response;
     * messages to the device are sent separately through messagingTemplate.
     */
    @MessageMapping("/perform/remote/control")
    @SendToUser("/queue/console/server/response")
    public MessageResponse performRemoteControl(@Payload RemoteControlActionMessageData messageData,
                                                SimpMessageHeaderAccessor headerAccessor) {
        // Starts as UNKNOWN so that rejections made before the action is parsed report UNKNOWN as
        // the command.
        ServerCommand serverCommand = ServerCommand.UNKNOWN;
        try {
            // check role
            if (!UserRole.isAdminOrManagerRole(headerAccessor)) {
                return getResponse(HttpStatus.FORBIDDEN, serverCommand);
            }

            if (messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
            }

            // The action must be non-empty and the device id must be positive; a zero or negative
            // id is rejected here before any lookup.
            if (messageData.getAction() == null
                    || messageData.getAction().isEmpty()
                    || messageData.getDeviceId() <= 0) {
                return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
            }

            String action = messageData.getAction();
            if (action.equals(REMOTE_CONTROL_ACTION_START)) {
                serverCommand = ServerCommand.START_REMOTE_CONTROL;
            } else if (action.equals(REMOTE_CONTROL_ACTION_STOP)) {
                serverCommand = ServerCommand.STOP_REMOTE_CONTROL;
            }

            if (serverCommand == ServerCommand.UNKNOWN) {
                return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
            }

            Device device = enDeCloudDataManager.executeGetDeviceById(
                    messageData.getDeviceId());

            if (device == null) {
                // A missing device is thrown as a plain Exception, so the catch block below
                // answers 500 rather than 400.
                throw new Exception(
                        "Unable to get device (id: " + messageData.getDeviceId() + ")");
            }

            if (serverCommand == ServerCommand.START_REMOTE_CONTROL) {
                // check if service is running
                if (clRemoteControlService.isServiceRunning()) {
                    // The shared service runs one session at a time, so a second start is refused
                    // with 403 while it is running.
                    return getErrorResponse(HttpStatus.FORBIDDEN,
                            serverCommand, "Remote control service is being used.");
                }

                // check support
                if (!device.isRemoteControlSupported()) {
                    return getErrorResponse(HttpStatus.FORBIDDEN,
                            serverCommand,
                            "This device does not support remote control presently.");
                }

                // Fetched now and sent to the device later under the key "fc".
                FeatureCheck featureCheck = enDeCloudDataManager.getFeatureCheck(device);

                // get console session id
                String consoleSessionId;
                // The console session id is read from the WebSocket session attributes under
                // "sessionId"; if the attribute is missing or null, an exception is thrown and the
                // caller gets 500.
                Map<String, Object> attributes = headerAccessor.getSessionAttributes();
                if (attributes == null || !attributes.containsKey("sessionId")) {
                    throw new Exception("Unable to get console session id");
                }
                consoleSessionId = (String) attributes.get("sessionId");
                if (consoleSessionId == null) {
                    throw new Exception("Unable to get console session id");
                }

                // get device connection status
                boolean deviceOnline = device.getStatus() == DeviceStatus.CONNECTED;
                // If the stored status is not CONNECTED, the temporary entry keyed by model and
                // serial (through getDeviceKey) is checked too; the device counts as online if
                // either says so.
                if (!deviceOnline) {
                    String deviceKey = enDeCloudDataManager.getDeviceKey(device.getModel(),
                            device.getSerialNumber());
                    if (enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                        DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
                        if (deviceTmp != null) {
                            deviceOnline = deviceTmp.isConnected();
                        }
                    }
                }
                if (!deviceOnline) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST,
                            serverCommand,
                            "Device is offline");
                }

                // get device IP
                String deviceIp = device.getIp();
                if (deviceIp == null || deviceIp.isEmpty()) {
                    return getErrorResponse(HttpStatus.BAD_REQUEST,
                            serverCommand,
                            "Device address not found");
                }

                // store message information
                clRemoteControlService.setConsoleSessionId(consoleSessionId);
                // These values are saved in the shared service before the token is made; the stop
                // path and remoteControlReport later read this device back from it.
                clRemoteControlService.setDevice(device);

                // generate remote control token
                long time4RCToken = System.currentTimeMillis();
                // The token is built from model, serial and the current time. The same time value
                // is also sent to the device as text inside RCInfo, so both sides hold it.
                String rcToken = rcDataManager.generateRCToken(device.getModel(),
                        device.getSerialNumber(),
                        time4RCToken);
                if (rcToken == null) {
                    throw new Exception("Unable to generate remote control token");
                }

                // store value
                clRemoteControlService.setRcToken(rcToken);

                // get device session id
                String deviceSessionId = sessionManager.getSessionId(device.getSerialNumber());
                if (deviceSessionId == null) {
                    throw new Exception("Unable to get session id (sn: "
                            + device.getSerialNumber() + ")");
                }

                // generate remote control info
                String rcUri = String.format("%s/%s", GeneralDefines.RC_DEVICE_BASE_URI, rcToken);
                // The device URI is the base path plus the token; for example token "abc" gives
                // "/wa/abc". RCInfo carries the configured server address, the fixed RC port, this
                // URI, the time and the token.
                RCInfo rcInfo = new RCInfo(customServerConfiguration.getServerAddress(),
                        GeneralDefines.RC_WS_PORT,
                        rcUri,
                        String.valueOf(time4RCToken),
                        rcToken);

                // send message to device
                Map<String, Object> data = new HashMap<>();
                // The device reads the payload by these short keys: "rci" holds the connection
                // info and "fc" the feature check.
                data.put("rci", rcInfo);
                data.put("fc", featureCheck);

                HttpStatus status = HttpStatus.OK;
                MessageDataResponse payload = new MessageDataResponse(
                        status.value(),
                        status.name(),
                        DeviceCommand.START_REMOTE_CONTROL.name(),
                        data);
                // The device is reached through the session id that SessionManager keeps for its
                // serial number. The OK answered to the console afterwards only means this message
                // was sent, not that the device connected.
                messagingTemplate.convertAndSendToUser(deviceSessionId,
                        "/queue/server/response", payload);

            } else { // stop
                // Stop is accepted only for the device the shared service currently holds; if it
                // holds none, the answer is 400.
                Device remoteControlDevice = clRemoteControlService.getDevice();

                if (remoteControlDevice == null) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }

                // The requested device and the held device are compared by model and serial
                // number, not by id.
                if (!device.getModel().equals(remoteControlDevice.getModel())
                        || !device.getSerialNumber().equals(remoteControlDevice.getSerialNumber())) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);
                }

                // stop service
                logger.info("[RC] Trying to stopping service... (c1)");
                // The service is stopped before the device is told. A false result throws, and the
                // console gets 500.
                if (!clRemoteControlService.stopService()) {
                    throw new Exception("Unable to stop remote control");
                }

                // get device session id
                String deviceSessionId = sessionManager.getSessionId(device.getSerialNumber());
                if (deviceSessionId == null) {
                    throw new Exception("Unable to get session id (sn: "
                            + device.getSerialNumber() + ")");
                }

                // get device update data
                DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);

                // notify agent
                HttpStatus status = HttpStatus.OK;
                // The stop command carries a fresh DeviceCheck, so the agent gets current data as
                // the session ends.
                MessageDataResponse parcel = new MessageDataResponse(
                        status.value(),
                        status.name(),
                        DeviceCommand.STOP_REMOTE_CONTROL.name(),
                        deviceCheck);
                messagingTemplate.convertAndSendToUser(deviceSessionId,
                        "/queue/server/response",
                        parcel);
            }

            return getResponse(HttpStatus.OK, serverCommand);

        } catch (Exception e) {
            // Error codes map as follows: 1001 and 1004 give 400, 1015 gives 403 with the
            // license-expired text, and any other code gives 500. Other exceptions are logged with
            // their stack trace and give 500.
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");

                if (errorCode == 1001) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);

                } else if (errorCode == 1004) {
                    return getResponse(HttpStatus.BAD_REQUEST, serverCommand);

                } else if (errorCode == 1015) {
                    return getErrorResponse(HttpStatus.FORBIDDEN, serverCommand,
                            GeneralDefines.LICENSE_EXPIRED_ERROR_MESSAGE);
                }

                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, serverCommand);

            } else {
                logger.error(e.toString(), e);
                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, serverCommand);
            }
        }
    }

    /**
     * Stores the time the console sends and forwards it, with fresh device data, to the device
     * held by the shared remote control service.
     */
    @MessageMapping("/update/remote/control/time")
    @SendToUser("/queue/console/server/response")
    public MessageResponse remoteControlReport(@Payload RemoteControlReportMessageData messageData,
                                               SimpMessageHeaderAccessor headerAccessor) {
        try {
            // check role
            if (!UserRole.isAdminOrManagerRole(headerAccessor)) {
                return getResponse(HttpStatus.FORBIDDEN, ServerCommand.REMOTE_CONTROL_REPORT);
            }

            if (messageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_REPORT);
            }

            // Only zero is rejected; a negative time passes and is stored.
            if (messageData.getTimeMillis() == 0) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_REPORT);
            }

            // The time is stored even when no device is currently held.
            clRemoteControlService.setLastUpdateTimeMillis(messageData.getTimeMillis());

            Device device = clRemoteControlService.getDevice();

            // If there is no held device, or it has no session, nothing is forwarded, yet the
            // console still gets OK.
            if (device != null) {
                // get device session id
                String deviceSessionId = sessionManager.getSessionId(device.getSerialNumber());
                if (deviceSessionId != null) {
                    DeviceCheck deviceCheck = enDeCloudDataManager.getDeviceCheck(device);

                    // Pairs the reported time with a fresh DeviceCheck, so the device gets both in
                    // one REMOTE_CONTROL_REPORT message.
                    RemoteControlReportData remoteControlReportData =
                            new RemoteControlReportData(messageData.getTimeMillis(), deviceCheck);

                    // notify agent
                    HttpStatus status = HttpStatus.OK;
                    MessageDataResponse parcel = new MessageDataResponse(
                            status.value(),
                            status.name(),
                            DeviceCommand.REMOTE_CONTROL_REPORT.name(),
                            remoteControlReportData);
                    messagingTemplate.convertAndSendToUser(deviceSessionId,
                            "/queue/server/response",
                            parcel);
                }
            }

            return getResponse(HttpStatus.OK,ServerCommand.REMOTE_CONTROL_REPORT);

        } catch (Exception e) {
            // The error codes map to the same statuses as in performRemoteControl, with the
            // command fixed to REMOTE_CONTROL_REPORT.
            if (e instanceof EnDeCloudException) {
                EnDeCloudException enDeCloudException = (EnDeCloudException) e;
                int errorCode = enDeCloudException.getErrorCode();
                logger.error(enDeCloudException.getMessage() + " (error code: " + errorCode + ")");

                if (errorCode == 1001) {
                    return getResponse(HttpStatus.BAD_REQUEST,
                            ServerCommand.REMOTE_CONTROL_REPORT);

                } else if (errorCode == 1004) {
                    return getResponse(HttpStatus.BAD_REQUEST,
                            ServerCommand.REMOTE_CONTROL_REPORT);

                } else if (errorCode == 1015) {
                    return getErrorResponse(HttpStatus.FORBIDDEN,
                            ServerCommand.REMOTE_CONTROL_REPORT,
                            GeneralDefines.LICENSE_EXPIRED_ERROR_MESSAGE);
                }

                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR,
                        ServerCommand.REMOTE_CONTROL_REPORT);

            } else {
                logger.error(e.toString(), e);
                return getResponse(HttpStatus.INTERNAL_SERVER_ERROR,
                        ServerCommand.REMOTE_CONTROL_REPORT);
            }
        }
    }
}
