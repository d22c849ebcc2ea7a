/*
 * Stores one card payment or refund attempt as its own transaction row, filled from an
 * AuthorizationData returned by the bank. The main constructor chains to the private no-argument
 * one to set the discriminator. It then stamps the creation time and a cash guid derived from it,
 * links the owning payment, and copies amount, card, terminal, result fields and slips.
 * BankCardPaymentEntity.addTransactionData creates these with itself as owner, while the
 * one-argument AuthorizationData constructor leaves the payment unset.
 */
package ru.vallera.pos.payments;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.cynelin.utils.time.Now;

/**
 * Класс для хранения оплат и возвратов картами.
 * Каждая запись данного типа представляет собой некоторую отдельную транзакцию.
 * Данный класс расширяет класс {@link PaymentTransactionEntity}.
 */
@Entity
@Table(name = "ch_bankcardpayment_transaction")
@DiscriminatorValue(value = "BankCardPaymentEntity")
public class BankCardPaymentTransactionEntity extends PaymentTransactionEntity implements Serializable {

	private static final long serialVersionUID = -5627464598852460995L;

	@Column(name="authCode", length = 255)
	private String authCode;
	
	@Column(name="cardNumber", length = 255)
	private String cardNumber;
	
	@Column(name="cardHash", length = 255)
	private String cardHash;
	
	@Column(name="cardType", length = 255)
	private String cardType;
	
	@Column(name="cashTransId")
	private Long cashTransId;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="cashTransDate")
	private Date cashTransDate;
	
	@Column(name="hostTransId")
	private Long hostTransId;
	
	@Column(name="merchantId", length = 255)
	private String merchantId;
	
	@Column(name="message", length = 255)
	private String message;
	
	@Column(name="operationCode")
	private Long operationCode;
	
	@Column(name="refNumber")
	private Long refNumber;
	
	@Column(name="responseCode", length = 255)
	private String responseCode;

	@Column(name="currency", length = 32)
	private String currency;
	
	@Column(name="resultCode")
	private Long resultCode;
	
	@Column(name="status")
	private Boolean status;
	
	@Column(name="terminalId", length = 255)
	private String terminalId;
	
	/**
	 * Required both by the mapping and by the column constraint, so a bank id must be present
	 * before saving; the main constructor copies it from the bank data as its last step.
	 */
	@Basic(optional = false)
	@Column(name="bankid", nullable = false, length = 255)
	private String bankid;
	
	/**
	 * Holds the card operator code as a plain integer, unlike the payment entity, which keeps a
	 * BankTypeEnum.
	 */
	@Column(name="bankType")
	private Integer bankType;
	
	/**
	 * The discriminator string matches the DiscriminatorValue above, so rows built through this
	 * constructor are tagged as card payment transactions.
	 */
	private BankCardPaymentTransactionEntity() {
		setDiscriminator("BankCardPaymentEntity");
	}
	
	/**
	 * Sets only the bank id; the discriminator and creation fields stay unset because this
	 * constructor does not chain to this().
	 */
	public BankCardPaymentTransactionEntity(String bankid) {
		this.bankid = bankid;
	}
	
	public BankCardPaymentTransactionEntity(AuthorizationData ad) {
		// Builds a transaction with no owning payment; one can be linked later through setPayment.
		this(null, ad);
	}

	/**
	 * Создание объекта транзакции {@link PaymentTransactionEntity} на основе объекта авторизации
	 * @param payment
	 * @param data
	 */
	public BankCardPaymentTransactionEntity(PaymentEntity payment, AuthorizationData data) {
		this();
		this.setCreateTime(Now.date());
		// The cash guid is the creation time in epoch milliseconds, so it must be read after
		// setCreateTime has run.
		this.setCashGuid(this.getCreateTime().getTime());
		this.setPayment(payment);		
		// The authorized amount becomes the inherited sumPay of the transaction.
		this.setSumPay(data.getAmount());
		this.setCashTransDate(data.getDate());
		this.setAuthCode(data.getAuthCode());
		this.setRefNumber(data.getRefNumber());
		this.setHostTransId(data.getHostTransId());
		this.setCashTransId(data.getCashTransId());
		// Card number, type, operator code and hash are copied only when a card is present;
		// without one they stay null.
		if (data.getCard()!=null) {			
			this.setCardNumber(data.getCard().getCardNumber());
			this.setCardType(data.getCard().getCardType());
			this.setBankType(data.getCard().getCardOperator().code);
			this.setCardHash(data.getCard().getCardNumberHash());
		}
		this.setOperationCode(data.getOperationCode());
		this.setTerminalId(data.getTerminalId());
		this.setMerchantId(data.getMerchantId());
		this.setResponseCode(data.getResponseCode());
		this.setResultCode(data.getResultCode());
		this.setStatus(data.isStatus());
		this.setMessage(data.getMessage());
		// Slips from the bank data are attached to this transaction through the superclass.
		this.addSlips(data.getSlips());
		this.setBankid(data.getBankid());
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getCardHash() {
		return cardHash;
	}

	public void setCardHash(String cardHash) {
		this.cardHash = cardHash;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public Long getCashTransId() {
		return cashTransId;
	}

	public void setCashTransId(Long cashTransId) {
		this.cashTransId = cashTransId;
	}

	public Date getCashTransDate() {
		return cashTransDate;
	}

	public void setCashTransDate(Date cashTransDate) {
		this.cashTransDate = cashTransDate;
	}

	public Long getHostTransId() {
		return hostTransId;
	}

	public void setHostTransId(Long hostTransId) {
		this.hostTransId = hostTransId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(Long operationCode) {
		this.operationCode = operationCode;
	}

	public Long getRefNumber() {
		return refNumber;
	}

	public void setRefNumber(Long refNumber) {
		this.refNumber = refNumber;
	}

	/**
	 * The reference number as the bank terminal gives it; kept only when it is all digits.
	 */
	public void setRefNumber(String refNumber) {
		// Only 1 to 18 digits are kept, a range that always fits a long: "42" stores 42, and
		// anything else, including null, stores null.
		this.refNumber = refNumber != null && refNumber.matches("\\d{1,18}") ? Long.valueOf(refNumber) : null;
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

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getBankid() {
		return bankid;
	}

	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	@Override
	public boolean shouldBeDoubled() {
		// Answers with the authorization status copied from the bank data.
		return status;
	}

	public Integer getBankType() {
		return bankType;
	}
	
	public void setBankType(Integer bankType) {
		this.bankType = bankType;
	}

	 @Override
	 public String toString() {
		 // Prints only id and cash guid, leaving card data and the owning payment out of the text.
		 return "BankCardPaymentTransactionEntity[ id=" + getId() + ", cashGuid=" + getCashGuid() + " ]";
	 }

}
