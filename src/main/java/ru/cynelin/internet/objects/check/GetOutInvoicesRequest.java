/*
 * The request's own fields posId and orderId become child elements next to those of BaseRequest,
 * and both enter the sign.
 */
package ru.cynelin.internet.objects.check;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseRequest;

/**
 * Запрос от ККТ о состоянии исходящих счетов по заказу.
 */
@XmlRootElement(name = "w3s.request")
public class GetOutInvoicesRequest extends BaseRequest {

	@XmlElement(name = "posid")
	private String posId;
	@XmlElement(name = "orderid")
	private long orderId;

	@Override
	public String getUrl(String baseUrl) {
		return baseUrl + "/get_out_invoices";
	}

	@Override
	protected String getDataForSign() {
		// Joins the parts with no separators: wmId "W1", posId "7", orderId 15 and reqNumber 3
		// give "W17153"; an unset reqNumber adds the text "null".
		return getWmId() + posId + orderId + getReqNumber();
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}
}
