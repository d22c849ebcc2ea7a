package ru.cynelin.newpay.socket;

/**
 * Gets the result of the awaited payment from a waiter that has already stopped itself.
 */
public interface PaymentListener {

    void onPaymentComplete(PaymentEvent paymentEvent);

    void onConnectionError(ConnectionErrorEvent connectionErrorEvent);
}
