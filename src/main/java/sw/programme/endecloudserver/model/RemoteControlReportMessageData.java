/*
 * Holds one millisecond time, which reads as 0 when unset.
 */
package sw.programme.endecloudserver.model;

public class RemoteControlReportMessageData {
    private long timeMillis;

    public long getTimeMillis() {
        return timeMillis;
    }
}
