/*
 * Server error for an unreachable server, always raised with code 408, plus an optional flag
 * telling the handler to send logs.
 */
package ru.cynelin.start.server.exception;

import ru.cynelin.server.exceptions.BaseServerException;

public class ServerUnavailableException extends BaseServerException {

    private static final long serialVersionUID = -6733388316958187348L;

    private boolean sendLogs;

    public ServerUnavailableException(String message) {
        // sendLogs starts false and is set only through setSendLogs.
        super(message, 408);
    }

    public ServerUnavailableException(String message, Throwable cause) {
        super(message, 408, cause);
    }

    public boolean isSendLogs() {
        return sendLogs;
    }

    /**
     * Returns this so the flag can be set inline, as in throw new
     * ServerUnavailableException(msg).setSendLogs(true).
     */
    public ServerUnavailableException setSendLogs(boolean sendLogs) {
        this.sendLogs = sendLogs;
        return this;
    }

}
