/*
 * Refund request sent to /refund_order under the base URL; its sign data joins the WM id, the
 * order's POS id and order id, and the request number.
 */
package ru.cynelin.internet.objects.refund;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseRequest;

/**
 * Запрос от ККТ на возврат по заказу.
 */
@XmlRootElement(name = "w3s.request")
public class RefundRequest extends BaseRequest {

    @XmlElement(name = "refundorder")
    private RefundOrder order;

    @Override
    public String getUrl(String baseUrl) {
        return baseUrl + "/refund_order";
    }

    @Override
    protected String getDataForSign() {
        return getWmId() + order.getPosId() + order.getOrderId() + getReqNumber();
    }

    public void setOrder(RefundOrder order) {
        this.order = order;
        // Called after replacing the order because the sign data reads that order's fields.
        resetSign();
    }
}
