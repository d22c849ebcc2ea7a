/*
 * Callback for a payment wait's outcome: a payment event or a connection error.
 */
package ru.cynelin.yandex.socket;

public interface PaymentListener
{
    void onPaymentComplete(PaymentEvent paymentEvent);

    void onConnectionError(ConnectionErrorEvent errorEvent);
}
