/*
 * Command names for the console; the test expects SHOW_REMOTE_CONTROL.
 */
package sw.programme.endecloudserver.type;

public enum ConsoleCommand {
    SHOW_REMOTE_CONTROL
}
