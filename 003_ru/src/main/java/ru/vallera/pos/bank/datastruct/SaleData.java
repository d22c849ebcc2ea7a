/*
 * Data carrier for a card sale: amount, currency code, cash transaction id, card and bankId. The
 * subclass RefundData reuses these fields. isExternalBank marks requests whose bankId is the
 * literal "external".
 */
package ru.vallera.pos.bank.datastruct;

import java.io.Serializable;

public class SaleData implements Serializable {

	private Long amount;
	private String currencyCode;
	private Long cashTransId;
	private BankCard card;
	private String bankId;

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public Long getCashTransId() {
		return cashTransId;
	}

	public void setCashTransId(Long cashTransId) {
		this.cashTransId = cashTransId;
	}

	public BankCard getCard() {
		return card;
	}

	public void setCard(BankCard card) {
		this.card = card;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	/**
	 * The operation belongs to a terminal outside the program (the "external" provider).
	 */
	public boolean isExternalBank() {
		// The literal comes first, so a null bankId gives false, not an exception.
		return "external".equals(bankId);
	}

	@Override
	public String toString() {
		// Prints, for example, SaleData{amount=100, currencyCode='643', cashTransId=7, card=...,
		// bankId='external'}.
		final StringBuilder sb = new StringBuilder();
		sb.append("SaleData{");
		sb.append("amount=").append(amount);
		sb.append(", currencyCode='").append(currencyCode).append('\'');
		sb.append(", cashTransId=").append(cashTransId);
		sb.append(", card=").append(card);
		sb.append(", bankId='").append(bankId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
