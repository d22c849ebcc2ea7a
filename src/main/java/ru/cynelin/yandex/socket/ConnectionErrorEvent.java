package ru.cynelin.yandex.socket;

/**
 * The payment result could not be had: the connection to the processing failed.
 */
public class ConnectionErrorEvent {
    private final String message;

    public ConnectionErrorEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
