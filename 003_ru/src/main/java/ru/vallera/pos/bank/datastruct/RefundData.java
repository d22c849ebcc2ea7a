/*
 * Refund request built on the sale fields, adding references to the original sale: auth code,
 * reference number, host transaction id, terminal, merchant, date and amount. Extra values keyed
 * by PaymentExtDataKey go in a separate map. isPartial compares the refund amount with the
 * original amount.
 */
package ru.vallera.pos.bank.datastruct;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.payments.PaymentExtDataKey;

public class RefundData extends SaleData {

	private String authCode;
	private String refNumber;
	private Long hostTransId;
	private String terminalId;
	private Date originalSaleTransactionDate;
	private Long originalSaleTransactionAmount;
	private String merchantId;
	/**
	 * Filled through addExtData; toString does not print it.
	 */
	private final Map<PaymentExtDataKey, String> extData = new HashMap<>();

	public RefundData() {
	}

	/**
	 * Fills the inherited amount and cash transaction id; the other fields stay null.
	 */
	public RefundData(Long amount, Long cashTransId) {
		setAmount(amount);
		setCashTransId(cashTransId);
	}

	public Long getOriginalSaleTransactionAmount() {
		return originalSaleTransactionAmount;
	}

	public void setOriginalSaleTransactionAmount(Long originalSaleTransactionAmount) {
		this.originalSaleTransactionAmount = originalSaleTransactionAmount;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}

	/**
	 * The reference number as the payment record keeps it.
	 */
	public void setRefNumber(Long refNumber) {
		// Stored as decimal text; null stays null.
		this.refNumber = refNumber != null ? refNumber.toString() : null;
	}

	public Long getHostTransId() {
		return hostTransId;
	}

	public void setHostTransId(Long hostTransId) {
		this.hostTransId = hostTransId;
	}

	public Date getOriginalSaleTransactionDate() {
		return originalSaleTransactionDate;
	}

	public void setOriginalSaleTransactionDate(Date originalSaleTransactionDate) {
		this.originalSaleTransactionDate = originalSaleTransactionDate;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public boolean isPartial() {
		// Values are compared, not references: an amount of 500 against an original of 1000 gives
		// true, and 1000 against 1000 gives false. A missing original amount with an amount of 500
		// also gives true, and a null amount always gives false.
		return (getAmount() != null) && !getAmount().equals(getOriginalSaleTransactionAmount());
	}

	public RefundData addExtData(PaymentExtDataKey key, String value) {
		// A repeated key replaces the earlier value.
		extData.put(key, value);
		// Returns this so that calls can be chained.
		return this;
	}

	public String getExtData(PaymentExtDataKey key) {
		// Null when the key was never added.
		return extData.get(key);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("RefundData{");
		// Inserts the whole SaleData text with no separator, as in
		// RefundData{SaleData{...}authCode='...'.
		sb.append(super.toString());
		sb.append("authCode='").append(authCode).append('\'');
		sb.append(", refNumber=").append(refNumber);
		sb.append(", hostTransId=").append(hostTransId);
		sb.append(", terminalId='").append(terminalId).append('\'');
		sb.append(", originalSaleTransactionDate=").append(originalSaleTransactionDate);
		sb.append(", originalSaleTransactionAmount=").append(originalSaleTransactionAmount);
		sb.append(", merchantId='").append(merchantId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
