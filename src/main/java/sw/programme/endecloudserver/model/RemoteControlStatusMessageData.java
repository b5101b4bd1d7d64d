/*
 * A device's remote-control state, identified by model and serial number. The state is kept as
 * text such as "ENABLED", not as a RemoteControlStatus.
 */
package sw.programme.endecloudserver.model;

public class RemoteControlStatusMessageData {
    private String model;
    private String serialNumber;
    private String remoteControlStatus;

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getRemoteControlStatus() {
        return remoteControlStatus;
    }
}
