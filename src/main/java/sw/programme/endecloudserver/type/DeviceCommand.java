/*
 * Three command names for devices: start, stop and report remote control.
 */
package sw.programme.endecloudserver.type;

public enum DeviceCommand {
    START_REMOTE_CONTROL,
    STOP_REMOTE_CONTROL,
    REMOTE_CONTROL_REPORT
}
