/*
 * Invoice request bound to the generate_invoice path, carrying the point of sale and amount under
 * the qrcode element.
 */
package ru.cynelin.internet.objects.init;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseRequest;

/**
 * Запрос от ККТ на выставление счёта с QR-кодом для оплаты.
 */
@XmlRootElement(name = "w3s.request")
public class GenerateInvoiceRequest extends BaseRequest {

	@XmlElement(name = "qrcode")
	private QRCodeRequest qrCode;

	@Override
	public String getUrl(String baseUrl) {
		return baseUrl + "/generate_invoice";
	}

	@Override
	protected String getDataForSign() {
		// Joins wmid, posid, amount and request number with no separator; toPlainString writes
		// 1E+2 as 100, and qrCode must be set before signing or this throws.
		return getWmId() + qrCode.getPosId() + qrCode.getAmount().toPlainString() + getReqNumber();
	}

	public void setQrCode(QRCodeRequest qrCode) {
		this.qrCode = qrCode;
	}
}
