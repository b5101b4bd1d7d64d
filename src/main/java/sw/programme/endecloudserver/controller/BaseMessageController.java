/*
 * Builds the reply envelope sent back on STOMP, with or without a data payload, from an HttpStatus
 * and the command being answered.
 */
package sw.programme.endecloudserver.controller;

import org.springframework.http.HttpStatus;

import sw.programme.endecloudserver.model.MessageDataResponse;
import sw.programme.endecloudserver.model.MessageResponse;
import sw.programme.endecloudserver.type.ServerCommand;

public abstract class BaseMessageController {

    protected MessageResponse getResponse(HttpStatus status, ServerCommand serverCommand) {
        // Example: HttpStatus.OK with DEVICE_STATUS gives code 200, status "OK" and command
        // "DEVICE_STATUS".
        return new MessageResponse(status.value(), status.name(), serverCommand.name());
    }

    protected MessageResponse getResponse(HttpStatus status, ServerCommand serverCommand, Object data) {
        return new MessageDataResponse(status.value(), status.name(), serverCommand.name(), data);
    }

    /**
     * The message is carried as the response's data.
     */
    protected MessageResponse getErrorResponse(HttpStatus status, ServerCommand serverCommand, String message) {
        return getResponse(status, serverCommand, message);
    }
}
