/*
 * Order-cancellation request sent to /reject_order under the base URL, signed over the WM id, the
 * rejected order's id and the request number.
 */
package ru.cynelin.internet.objects.reject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseRequest;

/**
 * Запрос от ККТ на отмену заказа.
 */
@XmlRootElement(name = "w3s.request")
public class RejectOrderRequest extends BaseRequest {

    @XmlElement(name = "rejectorder")
    private RejectOrder rejectOrder;

    @Override
    public String getUrl(String baseUrl) {
        return baseUrl + "/reject_order";
    }

    @Override
    protected String getDataForSign() {
        // Unlike refunds, this leaves out the POS id; setRejectOrder must run first or this throws
        // NullPointerException.
        return getWmId() + rejectOrder.getOrderId() + getReqNumber();
    }

    public void setRejectOrder(RejectOrder rejectOrder) {
        this.rejectOrder = rejectOrder;
    }
}
