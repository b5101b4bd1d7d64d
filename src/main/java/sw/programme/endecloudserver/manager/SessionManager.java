/*
 * Tracks which device each live STOMP connection belongs to, keyed by the UUID that
 * WebSocketConfiguration makes the connection's user name. update records the pair and
 * getSessionId searches the pairs by serial number. On disconnect the listener drops the pair and
 * marks the matching DeviceTmp as not connected.
 */
package sw.programme.endecloudserver.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

import sw.programme.endecloudserver.model.Device;
import sw.programme.endecloudserver.model.DeviceTmp;

/**
 * Keeps the device behind each STOMP session, named by the session's "sessionId" attribute.
 */
@Component
public class SessionManager {

    private final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    private final Map<String, Device> sessionDeviceMap = new ConcurrentHashMap<>();

    @Autowired
    private EnDeCloudDataManager enDeCloudDataManager;

    public String getSessionId(String serialNumber) {
        // Linear scan that compares only the serial number. When several sessions match, the first
        // one met in the map's iteration order is returned.
        for (Map.Entry<String, Device> entry : sessionDeviceMap.entrySet()) {
            if (entry.getValue().getSerialNumber().equals(serialNumber)) {
                return entry.getKey();
            }
        }
        // null means no session currently holds a device with this serial.
        return null;
    }

    public void update(String sessionId, Device device) {
        sessionDeviceMap.put(sessionId, device);
    }

    @EventListener
    public void onSessionDisconnect(SessionDisconnectEvent event) {
        // Without a user there is no session id to look up.
        if (event.getUser() == null) {
            return;
        }

        Device device = sessionDeviceMap.remove(event.getUser().getName());
        if (device != null) {
            logger.info("Device disconnected (sn: " + device.getSerialNumber() + ")");
            DeviceTmp deviceTmp = enDeCloudDataManager.deviceTmpMap.get(
                    enDeCloudDataManager.getDeviceKey(device.getModel(), device.getSerialNumber()));
            if (deviceTmp != null) {
                // Only the flag changes, and the entry stays in deviceTmpMap, so the device's last
                // reported values remain available.
                deviceTmp.setConnected(false);
            }
        }
    }
}
