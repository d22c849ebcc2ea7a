package ru.cynelin.newpay.socket;

/**
 * The payment result could not be had: the connection to the processing failed.
 */
public class ConnectionErrorEvent extends ru.cynelin.yandex.socket.ConnectionErrorEvent {

    public ConnectionErrorEvent(String message) {
        super(message);
    }
}
