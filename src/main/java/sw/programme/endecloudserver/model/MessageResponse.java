/*
 * Immutable base reply envelope holding a numeric code, a status name and a command name, such as
 * 200, "OK" and "DEVICE_STATUS".
 */
package sw.programme.endecloudserver.model;

public class MessageResponse {
    private final int code;
    private final String status;
    private final String command;

    public MessageResponse(int code, String status, String command) {
        this.code = code;
        this.status = status;
        this.command = command;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getCommand() {
        return command;
    }
}
