/*
 * Reply envelope that adds a data payload of any type, such as an error message string.
 */
package sw.programme.endecloudserver.model;

public class MessageDataResponse extends MessageResponse {
    private final Object data;

    public MessageDataResponse(int code, String status, String command, Object data) {
        super(code, status, command);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
