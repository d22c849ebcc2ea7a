package ru.cynelin.newpay.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Waits on a server socket for the result of one operation and hands it to its listener.
 */
public interface PaymentStatusWaiter {

    void start(String socketUrl, String accessToken, String saleToken) throws URISyntaxException;

    void stop();

    PaymentListener getListener();

    void setListener(PaymentListener listener);

    /**
     * The mapper the events are read with.
     */
    void setMapper(ObjectMapper mapper);

    default void notifyConnectionError(ConnectionErrorEvent event) {
        stop();
        Optional.ofNullable(getListener()).ifPresent(l -> l.onConnectionError(event));
    }

    default void notifyPayment(PaymentEvent event) {
        stop();
        Optional.ofNullable(getListener()).ifPresent(l -> l.onPaymentComplete(event));
    }
}
