/*
 * Builds a status query to s1/operation/result for one sale token, with a five-second
 * Request-Timeout header, and expects a PaymentEvent back.
 */
package ru.cynelin.yandex.domain;

import ru.cynelin.yandex.socket.PaymentEvent;

public class PaymentStatusRequest extends BaseRequest<PaymentEvent> {
    public PaymentStatusRequest(String saleToken) {
        super(PaymentEvent.class, "s1/operation/result");
        getHeaderParameters().put("Request-Timeout", "5");
        getQueryParameters().put("sale_token", saleToken);
    }
}
