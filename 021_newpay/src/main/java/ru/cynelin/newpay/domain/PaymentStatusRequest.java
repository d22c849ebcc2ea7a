/*
 * Polls the result of one operation by its sale token, passed as a query parameter. It sets a
 * Request-Timeout header of 5, which NewPayServerHelper.getResponse parses as seconds.
 */
package ru.cynelin.newpay.domain;

import ru.cynelin.newpay.socket.PaymentEvent;

public class PaymentStatusRequest extends BaseRequest<PaymentEvent> {

    public PaymentStatusRequest(String saleToken) {
        super(PaymentEvent.class, "operation/result");
        getHeaderParameters().put("Request-Timeout", "5");
        getQueryParameters().put("sale_token", saleToken);
    }
}
