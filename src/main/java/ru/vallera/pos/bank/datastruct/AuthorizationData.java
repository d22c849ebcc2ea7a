/*
 * Carries a bank terminal's full answer for one operation as a serializable bean: transaction
 * references, card, result codes, a success flag and slips. Most fields are set one by one.
 * setSlips and addExtData return this so calls can be chained. Extra values keyed by
 * PaymentExtDataKey live in a map that is never replaced. toString leaves out the operation and
 * result codes, the merchant id, the slips and the extra data.
 */
package ru.vallera.pos.bank.datastruct;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.vallera.pos.payments.PaymentExtDataKey;

/**
 * Answer of a bank terminal to a card operation: status, references of the transaction and the
 * slips to print.
 */
public class AuthorizationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private BankOperationType operationType;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Long amount;
	private Date date;
	private String authCode;
	private String refNumber;
	private Long hostTransId;
	private Long cashTransId;
	private BankCard card;
	private Long operationCode;
	private String terminalId;
	private String merchantId;
	private String responseCode;
	private Long resultCode;
	/**
	 * Primitive, so it reads false until setStatus(true) is called.
	 */
	private boolean status;
	private String message;
	private String bankid;
	/**
	 * Each inner list holds the lines of one slip. The outer list is null until setSlips is
	 * called.
	 */
	private List<List<String>> slips;
	/**
	 * A HashMap, so a null key is accepted and a repeated key keeps only its last value.
	 */
	private final Map<PaymentExtDataKey, String> extData = new HashMap<>();

	public BankOperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(BankOperationType operationType) {
		this.operationType = operationType;
	}

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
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

	public Long getHostTransId() {
		return hostTransId;
	}

	public void setHostTransId(Long hostTransId) {
		this.hostTransId = hostTransId;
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

	public Long getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(Long operationCode) {
		this.operationCode = operationCode;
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

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public Long getResultCode() {
		return resultCode;
	}

	public void setResultCode(Long resultCode) {
		this.resultCode = resultCode;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBankid() {
		return bankid;
	}

	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	public List<List<String>> getSlips() {
		return slips;
	}

	/**
	 * Stores the given list itself, so later changes made through the caller's reference show
	 * here.
	 */
	public AuthorizationData setSlips(List<List<String>> slips) {
		this.slips = slips;
		return this;
	}

	/**
	 * Adding a second value under the same key replaces the first.
	 */
	public AuthorizationData addExtData(PaymentExtDataKey key, String value) {
		extData.put(key, value);
		return this;
	}

	/**
	 * Returns null both for a key that was never added and for one added with a null value.
	 */
	public String getExtData(PaymentExtDataKey key) {
		return extData.get(key);
	}

	@Override
	public String toString() {
		// The card part uses BankCard.toString, which prints the number, type and expiry date but
		// not the hash or the second track.
		return "AuthorizationData{operationType=" + operationType + ", amount=" + amount + ", date=" + date
				+ ", authCode='" + authCode + "', refNumber='" + refNumber + "', hostTransId=" + hostTransId
				+ ", cashTransId=" + cashTransId + ", card=" + card + ", terminalId='" + terminalId
				+ "', responseCode='" + responseCode + "', status=" + status + ", message='" + message
				+ "', bankid='" + bankid + "'}";
	}
}
