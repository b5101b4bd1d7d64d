/*
 * Remote-control states a device can report; UNKNOWN is the first value.
 */
package sw.programme.endecloudserver.type;

public enum RemoteControlStatus {
    UNKNOWN,
    ENABLED,
    DISABLED
}
