/*
 * Handles STOMP messages sent by devices: two heartbeat-style status updates (a flat string map on
 * the v2 route and a typed payload on the older route) and a remote-control status report. A
 * status update finds or seeds the device's DeviceTmp in the data manager's shared deviceTmpMap,
 * overwrites its fields from the payload, and registers the device with the session manager when
 * no session is known for its serial. At most about once a minute per device it also broadcasts a
 * DeviceJS to the console status topic. Every handler answers the sender on its user response
 * queue through getResponse, and any exception becomes an INTERNAL_SERVER_ERROR reply.
 */
package sw.programme.endecloudserver.controller;

import java.util.Date;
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

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.manager.SessionManager;
import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceGeneralInfo;
import sw.programme.endecloudserver.model.DeviceJS;
import sw.programme.endecloudserver.model.DeviceStatusMessageData;
import sw.programme.endecloudserver.model.DeviceTmp;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.model.Profile;
import sw.programme.endecloudserver.model.RemoteControlStatusMessageData;
import sw.programme.endecloudserver.service.CLRemoteControlService;
import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.FeatureSupport;
import sw.programme.endecloudserver.type.RemoteControlStatus;
import sw.programme.endecloudserver.type.ServerCommand;
import sw.programme.endecloudserver.util.RandomUtil;

@Controller
public class DeviceMessageController extends BaseMessageController {

    private final Logger logger = LoggerFactory.getLogger(DeviceMessageController.class);

    /**
     * Minimum gap in milliseconds between console broadcasts for one device; the check below uses
     * strict greater-than, so a gap of exactly 60000 does not publish.
     */
    private static final int MAX_TIME_DIFF_TOPIC_PUBLISHING = 60000;

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private CLRemoteControlService clRemoteControlService;

    @MessageMapping("/v2/update/device")
    @SendToUser("/queue/server/response")
    public MessageResponse updateDeviceStatusV2(@Payload Map<String, String> payloadData, SimpMessageHeaderAccessor headerAccessor) {
        try {
            if (payloadData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }

            String model = payloadData.get("mod");
            String sn = payloadData.get("sn");

            if (model == null || model.isEmpty() || sn == null || sn.isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }

            long timeMillis = System.currentTimeMillis();

            // The same model-plus-serial key is used by both status handlers, so either route
            // updates the same cached entry.
            String deviceKey = enDeCloudDataManager.getDeviceKey(model, sn);

            // On a cache miss the persisted Device is loaded once and copied into a new DeviceTmp.
            // An unknown model/serial pair gets BAD_REQUEST and nothing is cached.
            if (!enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                Device device = enDeCloudDataManager.executeGetDevice(model, sn);
                if (device == null) {
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
                }

                DeviceTmp deviceTmp = new DeviceTmp(device.getId(), device.getSerialNumber(), device.getModel(), device.getOsName(), device.getOsVersion(), device.getOsCustomBuild(),
                        device.getAgentVersion(), device.getBatteryCapacity(), device.getWifiSignal(), device.getProfileId(), device.getIp(), device.getFeatureSupport(), true, device.getAlias());
                enDeCloudDataManager.deviceTmpMap.put(deviceKey, deviceTmp);
            }

            // From here on the cached object is changed in place, so every reader of deviceTmpMap
            // sees the new values without another put.
            DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
            deviceTmp.setOsnm(payloadData.get("osnm"));
            deviceTmp.setOsver(payloadData.get("osver"));
            deviceTmp.setOscb(payloadData.get("oscb"));
            deviceTmp.setAgver(payloadData.get("agver"));
            deviceTmp.setBtcap(Integer.parseInt(payloadData.get("btcap")));
            deviceTmp.setWfsig(Integer.parseInt(payloadData.get("wfsig")));
            deviceTmp.setIp(payloadData.get("ip"));
            deviceTmp.setFtsp(Long.parseLong(payloadData.get("ftsp")));
            deviceTmp.setTs(Long.parseLong(payloadData.get("ts")));
            deviceTmp.setCols(payloadData.get("cols"));
            deviceTmp.setCksum(payloadData.get("cksum"));
            // Stamps the time of this heartbeat, taken once at the top so the broadcast check and
            // date string below use the same instant.
            deviceTmp.setTimeMillis(timeMillis);
            deviceTmp.setConnected(true);
            // The reported pfid goes into agpfid. The profile looked up for the broadcast uses
            // getPfid, which these setters do not change.
            deviceTmp.setAgpfid(Integer.parseInt(payloadData.get("pfid")));

            // The session is looked up by serial alone. Only when none is known is the "sessionId"
            // attribute of this WebSocket session used to register a new CONNECTED Device. An
            // existing mapping is left untouched.
            String sessionId = sessionManager.getSessionId(sn);
            if (sessionId == null) {
                Map<String, Object> attributes = headerAccessor.getSessionAttributes();
                if (attributes != null && attributes.containsKey("sessionId")) {
                    sessionId = (String) attributes.get("sessionId");
                    if (sessionId != null) {
                        // Built from the values just written to the cache, with an empty string in
                        // the argument after the profile id.
                        Device device = new Device(sn, model, deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(), deviceTmp.getAgver(), deviceTmp.getBtcap(),
                                deviceTmp.getWfsig(), DeviceStatus.CONNECTED, deviceTmp.getPfid(), "", deviceTmp.getIp(), deviceTmp.getFtsp(), deviceTmp.getAlias());
                        sessionManager.update(sessionId, device);
                    }
                }
            }

            // Throttle example: after a publish at t=100000 with a random value of 3, the stored
            // time is 103000. A heartbeat at 163000 gives a difference of 60000 and is skipped,
            // while one at 163001 publishes.
            if (timeMillis - deviceTmp.getLastTopicPublishingTimeMillis() > MAX_TIME_DIFF_TOPIC_PUBLISHING) {
                // The stored time is pushed ahead by a random whole number of seconds from
                // RandomUtil, so devices that connect together drift apart in when they are
                // broadcast.
                deviceTmp.setLastTopicPublishingTimeMillis(timeMillis + (RandomUtil.getRandomNumber(0, 5) * 1000));
                // profile.getName() is read below, so a null profile would throw there after the
                // throttle time has already been advanced, and the reply would be
                // INTERNAL_SERVER_ERROR.
                Profile profile = enDeCloudDataManager.getProfileFromMap(deviceTmp.getPfid());

                // bit 1 of the feature support flags marks remote control support
                boolean isRemoteControlSupported = (deviceTmp.getFtsp() & FeatureSupport.REMOTE_CONTROL_CLRC) > 0;

                String currentDateStr = GeneralDefines.GENERAL_DATE_FORMAT.format(new Date(timeMillis));
                String groupName = enDeCloudDataManager.getDeviceGroupNameFromMap(deviceTmp.getId());
                DeviceJS deviceJS = new DeviceJS(deviceTmp.getId(), deviceTmp.getSn(), deviceTmp.getMod(), deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(),
                        deviceTmp.getAgver(), deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED.getId(), deviceTmp.getPfid(), profile.getName(), currentDateStr, deviceTmp.getIp(),
                        isRemoteControlSupported, deviceTmp.getAlias(), groupName);
                // Sent to every subscriber of the console topic. The status is always CONNECTED,
                // since only a live heartbeat reaches this point.
                messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
            }

            // The reply carries the data version and the cached alias, so each heartbeat gives the
            // device its current alias.
            DeviceGeneralInfo deviceGeneralInfo = new DeviceGeneralInfo(GeneralDefines.DATA_VERSION, deviceTmp.getAlias());
            return getResponse(HttpStatus.OK, ServerCommand.DEVICE_STATUS, deviceGeneralInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.DEVICE_STATUS);
        }
    }

    @MessageMapping("/update/device")
    @SendToUser("/queue/server/response")
    public MessageResponse updateDeviceStatus(@Payload DeviceStatusMessageData deviceStatusMessageData, SimpMessageHeaderAccessor headerAccessor) {
        try {
            // An absent or empty model or serial is rejected before any cache or database access.
            if (deviceStatusMessageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }

            if (deviceStatusMessageData.getModel() == null || deviceStatusMessageData.getModel().isEmpty() ||
                    deviceStatusMessageData.getSerialNumber() == null || deviceStatusMessageData.getSerialNumber().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
            }

            long timeMillis = System.currentTimeMillis();

            String deviceKey = enDeCloudDataManager.getDeviceKey(deviceStatusMessageData.getModel(), deviceStatusMessageData.getSerialNumber());
            if (!enDeCloudDataManager.deviceTmpMap.containsKey(deviceKey)) {
                Device device = enDeCloudDataManager.executeGetDevice(deviceStatusMessageData.getModel(), deviceStatusMessageData.getSerialNumber());
                if (device == null) {
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.DEVICE_STATUS);
                }

                DeviceTmp deviceTmp = new DeviceTmp(device.getId(), device.getSerialNumber(), device.getModel(), device.getOsName(), device.getOsVersion(), device.getOsCustomBuild(),
                        device.getAgentVersion(), device.getBatteryCapacity(), device.getWifiSignal(), device.getProfileId(), device.getIp(), device.getFeatureSupport(), true, device.getAlias());
                enDeCloudDataManager.deviceTmpMap.put(deviceKey, deviceTmp);
            }

            DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(deviceKey);
            deviceTmp.setOsnm(deviceStatusMessageData.getOsName());
            deviceTmp.setOsver(deviceStatusMessageData.getOsVersion());
            deviceTmp.setOscb(deviceStatusMessageData.getOsCustomBuild());
            deviceTmp.setAgver(deviceStatusMessageData.getAgentVersion());
            deviceTmp.setBtcap(deviceStatusMessageData.getBatteryCapacity());
            deviceTmp.setWfsig(deviceStatusMessageData.getWifiSignal());
            // The ip and feature flags are forced to empty and 0, replacing the values seeded from
            // the Device. With flags of 0 the remote-control test below is always false for
            // devices using this route.
            deviceTmp.setIp("");
            deviceTmp.setFtsp(0L);
            deviceTmp.setCksum(deviceStatusMessageData.getChecksum());
            deviceTmp.setTimeMillis(timeMillis);
            deviceTmp.setConnected(true);
            // The profile id reported by the agent is stored separately from the pfid used for the
            // profile lookup.
            deviceTmp.setAgpfid(deviceStatusMessageData.getProfileId());

            // Same session registration rule as the v2 handler: only a serial with no known
            // session is bound to this connection's "sessionId" attribute.
            String sessionId = sessionManager.getSessionId(deviceStatusMessageData.getSerialNumber());
            if (sessionId == null) {
                Map<String, Object> attributes = headerAccessor.getSessionAttributes();
                if (attributes != null && attributes.containsKey("sessionId")) {
                    sessionId = (String) attributes.get("sessionId");
                    if (sessionId != null) {
                        Device device = new Device(deviceStatusMessageData.getSerialNumber(), deviceStatusMessageData.getModel(), deviceTmp.getOsnm(), deviceTmp.getOsver(),
                                deviceTmp.getOscb(), deviceTmp.getAgver(), deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED, deviceTmp.getPfid(), "",
                                deviceTmp.getIp(), deviceTmp.getFtsp(), deviceTmp.getAlias());
                        sessionManager.update(sessionId, device);
                    }
                }
            }

            // Same roughly one-minute throttle and random delay as the v2 handler, driven by the
            // shared timestamp on the cached entry.
            if (timeMillis - deviceTmp.getLastTopicPublishingTimeMillis() > MAX_TIME_DIFF_TOPIC_PUBLISHING) {
                deviceTmp.setLastTopicPublishingTimeMillis(timeMillis + (RandomUtil.getRandomNumber(0, 5) * 1000));
                Profile profile = enDeCloudDataManager.getProfileFromMap(deviceTmp.getPfid());

                // bit 1 of the feature support flags marks remote control support
                boolean isRemoteControlSupported = (deviceTmp.getFtsp() & FeatureSupport.REMOTE_CONTROL_CLRC) > 0;

                String currentDateStr = GeneralDefines.GENERAL_DATE_FORMAT.format(new Date(timeMillis));
                String groupName = enDeCloudDataManager.getDeviceGroupNameFromMap(deviceTmp.getId());
                DeviceJS deviceJS = new DeviceJS(deviceTmp.getId(), deviceTmp.getSn(), deviceTmp.getMod(), deviceTmp.getOsnm(), deviceTmp.getOsver(), deviceTmp.getOscb(),
                        deviceTmp.getAgver(), deviceTmp.getBtcap(), deviceTmp.getWfsig(), DeviceStatus.CONNECTED.getId(), deviceTmp.getPfid(), profile.getName(), currentDateStr, deviceTmp.getIp(), isRemoteControlSupported, deviceTmp.getAlias(), groupName);
                messagingTemplate.convertAndSend("/topic/console/device/status", deviceJS);
            }

            DeviceGeneralInfo deviceGeneralInfo = new DeviceGeneralInfo(GeneralDefines.DATA_VERSION, deviceTmp.getAlias());
            return getResponse(HttpStatus.OK, ServerCommand.DEVICE_STATUS, deviceGeneralInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.DEVICE_STATUS);
        }
    }

    @MessageMapping("/update/remote/control/status")
    @SendToUser("/queue/server/response")
    public MessageResponse updateRemoteControlStatus(@Payload RemoteControlStatusMessageData remoteControlStatusMessageData) {
        try {
            if (remoteControlStatusMessageData == null) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
            }

            if (remoteControlStatusMessageData.getSerialNumber() == null || remoteControlStatusMessageData.getSerialNumber().isEmpty() ||
                    remoteControlStatusMessageData.getModel() == null || remoteControlStatusMessageData.getModel().isEmpty()) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
            }

            // Any exception raised while converting the reported status ends in the catch block
            // with INTERNAL_SERVER_ERROR.
            RemoteControlStatus remoteControlStatus = RemoteControlStatus.valueOf(remoteControlStatusMessageData.getRemoteControlStatus());
            if (remoteControlStatus == RemoteControlStatus.UNKNOWN) {
                return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
            }

            if (remoteControlStatus == RemoteControlStatus.ENABLED) {
                String consoleSessionId = clRemoteControlService.getConsoleSessionId();
                if (consoleSessionId == null) {
                    logger.error("Console session id is null");
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
                }

                Device device = clRemoteControlService.getDevice();
                if (device == null) {
                    logger.error("Remote control device is null");
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
                }

                // Both values must match with case-sensitive equals. For example, the right model
                // with another serial is still refused.
                if (!remoteControlStatusMessageData.getModel().equals(device.getModel()) || !remoteControlStatusMessageData.getSerialNumber().equals(device.getSerialNumber())) {
                    logger.error("Remote control device not match");
                    return getResponse(HttpStatus.BAD_REQUEST, ServerCommand.REMOTE_CONTROL_STATUS);
                }

                if (!clRemoteControlService.startService()) {
                    throw new Exception("Unable to start remote control service");
                }
            }

            return getResponse(HttpStatus.OK, ServerCommand.REMOTE_CONTROL_STATUS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR, ServerCommand.REMOTE_CONTROL_STATUS);
        }
    }
}
