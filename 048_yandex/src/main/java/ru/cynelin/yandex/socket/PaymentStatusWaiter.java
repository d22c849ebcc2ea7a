/*
 * Contract for waiting on one sale's payment outcome. Both default notify methods stop the waiter
 * first, then hand the event to the listener if one is set.
 */
package ru.cynelin.yandex.socket;

import java.net.URISyntaxException;
import java.util.Optional;

import ru.cynelin.yandex.YandexPayServerHelper;

public interface PaymentStatusWaiter
{
    void start(String socketUrl, String accessToken, String saleToken) throws URISyntaxException;

    void stop();

    PaymentListener getListener();

    void setListener(PaymentListener listener);

    void setHelper(YandexPayServerHelper helper);

    default void notifyConnectionError(ConnectionErrorEvent event)
    {
        stop();
        Optional.ofNullable(getListener()).ifPresent(l -> l.onConnectionError(event));
    }

    default void notifyPayment(PaymentEvent event)
    {
        stop();
        Optional.ofNullable(getListener()).ifPresent(l -> l.onPaymentComplete(event));
    }
}
