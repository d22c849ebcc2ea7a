/*
 * Unchecked exception carrying only a message, with no extra state.
 */
package ru.cynelin.start.remote.hub;

public class ManualHubServerException extends RuntimeException {

    public ManualHubServerException(String message) {
        super(message);
    }

}
