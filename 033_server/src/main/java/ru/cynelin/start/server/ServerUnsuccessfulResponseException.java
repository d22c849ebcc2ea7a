/*
 * Error for a reply with a rejected HTTP status, which it holds in its own field and puts in its
 * message.
 */
package ru.cynelin.start.server;

public class ServerUnsuccessfulResponseException extends BaseServerException {
    private final int status;

    public ServerUnsuccessfulResponseException(int status) {
        // Status 404 gives the message "Unsuccessful response status 404".
        super("Unsuccessful response status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
