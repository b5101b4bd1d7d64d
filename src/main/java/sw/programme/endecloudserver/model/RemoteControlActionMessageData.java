/*
 * Getter-only holder for an action name and a device id; when unset, deviceId is 0.
 */
package sw.programme.endecloudserver.model;

public class RemoteControlActionMessageData {
    private String action;
    private int deviceId;

    public String getAction() {
        return action;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
