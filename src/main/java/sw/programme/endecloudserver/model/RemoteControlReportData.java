/*
 * Immutable payload pairing a millisecond time with a DeviceCheck, matching the timeMillis and
 * deviceCheck keys the test reads from a remote-control report.
 */
package sw.programme.endecloudserver.model;

public class RemoteControlReportData {
    private final long timeMillis;
    private final DeviceCheck deviceCheck;

    public RemoteControlReportData(long timeMillis, DeviceCheck deviceCheck) {
        this.timeMillis = timeMillis;
        this.deviceCheck = deviceCheck;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public DeviceCheck getDeviceCheck() {
        return deviceCheck;
    }
}
