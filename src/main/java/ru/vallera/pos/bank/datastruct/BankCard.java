package ru.vallera.pos.bank.datastruct;

import java.io.Serializable;
import java.util.Date;

/**
 * A bank card as the terminal reports it: masked number, its hash, type and expiry date.
 */
public class BankCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cardNumber;
	private String cardNumberHash;
	private String cardType;
	private BankTypeEnum cardOperator;
	private Date expiryDate;
	private String track2;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardNumberHash() {
		return cardNumberHash;
	}

	public void setCardNumberHash(String cardNumberHash) {
		this.cardNumberHash = cardNumberHash;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public BankTypeEnum getCardOperator() {
		return cardOperator;
	}

	public void setCardOperator(BankTypeEnum cardOperator) {
		this.cardOperator = cardOperator;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * The second magnetic track, when the card was read by the cash desk itself.
	 */
	public String getTrack2() {
		return track2;
	}

	@Override
	public String toString() {
		return "BankCard{cardNumber='" + cardNumber + "', cardType='" + cardType + "', expiryDate=" + expiryDate + '}';
	}
}
