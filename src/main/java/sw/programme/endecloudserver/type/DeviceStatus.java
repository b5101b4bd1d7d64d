/*
 * Maps stored status numbers to two states. getDeviceStatus scans the values and falls back to
 * DISCONNECTED for any unknown id; for example, 7 gives DISCONNECTED.
 */
package sw.programme.endecloudserver.type;

public enum DeviceStatus {
    DISCONNECTED(0),
    CONNECTED(1);

    private final int id;

    DeviceStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static DeviceStatus getDeviceStatus(int id) {
        for (DeviceStatus deviceStatus : DeviceStatus.values()) {
            if (deviceStatus.id == id) {
                return deviceStatus;
            }
        }
        return DISCONNECTED;
    }
}
