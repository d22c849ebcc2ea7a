/*
 * Unchecked exception that carries only a message, with no cause.
 */
package ru.cynelin.start.remote.hub;

public class ManualHubServerException extends RuntimeException {
    public ManualHubServerException(String message) {
        super(message);
    }
}
