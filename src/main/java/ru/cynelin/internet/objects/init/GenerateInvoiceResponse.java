/*
 * Reads the invoice answer: the nested qrcode element gives the created order id and the text to
 * render as the QR code.
 */
package ru.cynelin.internet.objects.init;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseResponse;

/**
 * Ответ на выставление счёта: заказ и текст QR-кода для оплаты.
 */
@XmlRootElement(name = "w3s.response")
@XmlAccessorType(XmlAccessType.FIELD)
public class GenerateInvoiceResponse extends BaseResponse {

	@XmlElement(name = "qrcode")
	private QRCode qrCode;

	public QRCode getQrCode() {
		return qrCode;
	}

	/**
	 * Fields are bound directly, so no setters are needed; an absent orderid stays 0.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class QRCode {
		@XmlElement(name = "orderid")
		private long orderId;
		@XmlElement(name = "text")
		private String qrCode;

		public long getOrderId() {
			return orderId;
		}

		public String getQrCode() {
			return qrCode;
		}
	}
}
