/*
 * Command names that fill the command field of reply envelopes; UNKNOWN is the first value.
 */
package sw.programme.endecloudserver.type;

public enum ServerCommand {
    UNKNOWN,
    DEVICE_STATUS,
    REMOTE_CONTROL_STATUS,
    START_REMOTE_CONTROL,
    STOP_REMOTE_CONTROL,
    REMOTE_CONTROL_REPORT
}
