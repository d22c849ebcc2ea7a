/*
 * Persists a bank card payment in its own table joined to the base payment table. It holds the
 * card, terminal and authorization results returned by the bank. setAuthorizationData copies one
 * AuthorizationData into these fields, while addTransactionData records each authorization as a
 * separate transaction row linked back to this payment. The payment counts as completed only after
 * a cash transaction id is stored, and its display view masks the card number down to its last
 * four characters.
 */
package ru.vallera.pos.payments;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankTypeEnum;

@Entity
@Table(name = "ch_bankcardpayment")
@Inheritance(strategy = InheritanceType.JOINED)
public class BankCardPaymentEntity extends PaymentEntity {

	private static final long serialVersionUID = 6577779793212881722L;
	
	@Column(name = "cardNumber")
	private String cardNumber;
	
	@Column(name = "cardHash")
	private String cardHash; //Хеш от номера карты
	
	@Column(name = "cardType")
	private String cardType; //Тип карты
	
	@Column(name = "amount")
	private Long amount;
	
	@Column(name = "cashtransdate")
	private Date date;
	
	@Column(name = "refNumber")
	private Long refNumber;
	
	@Column(name = "hostTransId")
	private Long hostTransId;
	
	@Column(name = "cashTransId")
	private Long cashTransId;
	
	@Column(name = "operationCode")
	private Long operationCode;
	
	@Column(name = "terminalId")
	private String terminalId;
	
	@Column(name = "merchantId")
	private String merchantId;
	
	@Column(name = "responseCode")
	private String responseCode;
	
	@Column(name = "resultCode")
	private Long resultCode;
	
	@Column(name = "status")
	private Boolean status;
	
	@Column(name = "authCode")
	private String authCode;
	
	@Column(name = "message")
	private String message;
	
	/**
	 * The bankid column is NOT NULL, so a payment must get a bank id, for example through
	 * setAuthorizationData, before it is flushed.
	 */
	@Column(name = "bankid", nullable = false)
	private String bankid;
	
	@Column(name = "banktype")
	private BankTypeEnum bankType;	
	
	public BankCardPaymentEntity() {
		super();
	}

	@Override
	public String getStringView() {
		// Keeps only the last four characters: a card number "1234567890123456" shows as
		// "#....3456" after the base view. Numbers of four characters or fewer are shown whole,
		// and a null number prints as "null".
		String sNumber = cardNumber;
		if (sNumber != null && sNumber.length() > 4){
			sNumber = sNumber.substring(sNumber.length() - 4);
		}
		return super.getStringView() + "(\"#...." + sNumber + "\")";
	}

	@Override
	protected PaymentType makePaymentSettings() {
		// Describes card payments to the rest of the till with a display name, fiscal number 1 and
		// no cash drawer opening.
		return new PaymentType(BankCardPaymentEntity.class,
				"Безналичными", 1, false);
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRefNumber(Long refNumber) {
		this.refNumber = refNumber;
	}

	/**
	 * The reference number as the bank terminal gives it; kept only when it is all digits.
	 */
	public void setRefNumber(String refNumber) {
		// Accepts only 1 to 18 digits, which always fits a long, so Long.valueOf cannot overflow:
		// "000123" stores 123, while "12A", an empty string or a 19-digit value store null.
		this.refNumber = refNumber != null && refNumber.matches("\\d{1,18}") ? Long.valueOf(refNumber) : null;
	}

	public Long getRefNumber() {
		return refNumber;
	}

	public void setHostTransId(Long hostTransId) {
		this.hostTransId = hostTransId;
	}

	public Long getHostTransId() {
		return hostTransId;
	}

	public void setCashTransId(Long cashTransId) {
		this.cashTransId = cashTransId;
	}

	public Long getCashTransId() {
		return cashTransId;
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

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}
	
	public String getBankid() {
		return bankid;
	}

	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	public BankTypeEnum getBankType() {
		return bankType;
	}

	public void setBankType(BankTypeEnum bankType) {
		this.bankType = bankType;
	}

	/**
	 * Добавление данных об авторизации в список авторизаций
	 * @param authorizationData
	 */
	public void addTransactionData(AuthorizationData authorizationData) {
		// The new transaction takes this payment as its owner and copies the authorization fields
		// before it is appended to the lazily created list. The one-to-many mapping declares no
		// cascade, so the transaction row needs its own save.
		this.getTransactions().add(new BankCardPaymentTransactionEntity(this, authorizationData));
	}

	public String getCardHash() {
		return cardHash;
	}

	public void setCardHash(String cardHash) {
		this.cardHash = cardHash;
	}
	
	public void setAuthorizationData(AuthorizationData data){
		// Copies the authorization fields onto the payment; the authorized amount goes to amount,
		// not to the inherited sumPay.
		this.setAmount(data.getAmount());
		this.setDate(data.getDate());
		this.setAuthCode(data.getAuthCode());
		this.setRefNumber(data.getRefNumber());
		this.setHostTransId(data.getHostTransId());
		this.setCashTransId(data.getCashTransId());
		// Card fields are overwritten only when the bank data carries a card, so earlier card
		// values stay as they were otherwise.
		if (data.getCard()!=null) {
			this.setCardNumber(data.getCard().getCardNumber());
			this.setCardType(data.getCard().getCardType());
			this.setCardHash(data.getCard().getCardNumberHash());
		}
		this.setOperationCode(data.getOperationCode());
		this.setTerminalId(data.getTerminalId());
		this.setMerchantId(data.getMerchantId());
		this.setResponseCode(data.getResponseCode());
		this.setResultCode(data.getResultCode());
		this.setStatus(data.isStatus());
		this.setMessage(data.getMessage());
		this.setBankid(data.getBankid());
	}

	@Override
	public boolean isCompleted(){
		// Unlike the base class, which always answers true, a card payment is complete only once
		// the bank has returned a cash transaction id.
		return cashTransId!=null;
	}
}
