/*
 * Holds the point of sale and amount that GenerateInvoiceRequest writes as its qrcode element and
 * also joins into its signature.
 */
package ru.cynelin.internet.objects.init;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Счёт на оплату по QR-коду чека: касса и сумма.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QRCodeRequest {

	@XmlElement(name = "posid")
	private String posId;
	/**
	 * Must be non-null before the request is signed, since the signature calls toPlainString on
	 * it.
	 */
	@XmlElement(name = "amount")
	private BigDecimal amount;

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
