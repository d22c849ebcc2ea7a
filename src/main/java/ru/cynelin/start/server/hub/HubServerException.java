package ru.cynelin.start.server.hub;

import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.domain.HubResponseResult;

/**
 * A failed hub request, or an error result returned by the hub. Without an explicit result it
 * carries UNKNOWN; without a message it carries the result's message.
 */
public class HubServerException extends BaseServerException {

    private final HubResponseResult result;

    public HubServerException(String message) {
        this(HubResponseResult.UNKNOWN, message);
    }

    public HubServerException(HubResponseResult result) {
        this(result, result.getMessage());
    }

    public HubServerException(HubResponseResult result, String message) {
        super(message);
        this.result = result;
    }

    public HubServerException(HubResponseResult result, Throwable cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public HubResponseResult getResult() {
        return result;
    }
}
