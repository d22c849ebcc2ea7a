/*
 * Base persisted payment for a purchase, stored in CH_Payment, with each subtype in its own joined
 * table. It holds the paid sum, the purchase, a type string and the list of bank-side
 * transactions. Subtypes override makePaymentSettings to describe themselves, and override
 * getEndSumPay, getPayableSum and isCompleted where their sums or completion differ. getPayableSum
 * builds on getEndSumPay, and both BigDecimal getters pass through CurrencyUtil.convertMoney.
 */
package ru.vallera.pos.payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import ru.vallera.pos.PKGenerated;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;

@Entity
@Table(name = "CH_Payment")
@Inheritance(strategy = InheritanceType.JOINED)
public class PaymentEntity extends PKGenerated implements Cloneable {

	@Column(name = "numberField")
	private Long number;

	@Column(name = "dateCreate")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date dateCreate;

	@Column(name = "sumPay")
	private Long sumPay;

	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	@Column(name = "paymentType", length = 40)
	private String paymentType;

	@OneToMany(mappedBy = "payment")
	private List<PaymentTransactionEntity> transactions = new ArrayList<PaymentTransactionEntity>();

	/**
	 * Transient, so it is never stored; it is filled on first use by getPaymentSettings.
	 */
	@Transient
	private PaymentType paymentSettings;

	@Override public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public PaymentEntity() {
		super();
	}

	public Long getSumPay() {
		return sumPay;
	}

	public void setSumPay(Long sumPay) {
		this.sumPay = sumPay;
	}

	public void setPurchase(PurchaseEntity purchase) {
		this.purchase = purchase;
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}

	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}

	public Date getDateCreate() {
		return dateCreate;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getStringView() {
		
		if (paymentType != null) {
			return paymentType;
		}
		else {
			return "[unknown type]";
		}
	}

	public PaymentType getPaymentSettings() {
		// Caches the subtype's descriptor on the first call; the base class returns null, so
		// nothing is cached there and each call asks again.
		if (paymentSettings == null)
			paymentSettings = makePaymentSettings();
		return paymentSettings;
	}

	/**
	 * Возвращает описание данного типа платежа
	 */
	protected PaymentType makePaymentSettings() {
		return null;
	}

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	public long getEndSumPay() {
		// In the base case the end sum equals sumPay; CashPaymentEntity subtracts the change.
		return sumPay;
	}

	public long getPayableSum() {
		// Defaults to the end sum; PostPaymentEntity overrides it to 0.
		return getEndSumPay();
	}

	public BigDecimal getSumPayBigDecimal() {
		return CurrencyUtil.convertMoney(getSumPay());
	}

	public BigDecimal getEndSumPayBigDecimal() {
		return CurrencyUtil.convertMoney(getEndSumPay());
	}

	public List<PaymentTransactionEntity> getTransactions() {
		// Recreates an empty list if setTransactions(null) or loading left none, so callers such
		// as addTransactionData can always add to it.
		if (transactions == null) {
			transactions = new ArrayList<PaymentTransactionEntity>(0);
		}

		return transactions;
	}

	public void setTransactions(List<PaymentTransactionEntity> transactions) {
		this.transactions = transactions;
	}

	public boolean isContainsChange() {
		return false;
	}

	@Override
	public String toString() {
		return "PaymentEntity{" +
				", number=" + number +
				", dateCreate=" + dateCreate +
				", sumPay=" + sumPay +
				", purchase=" + purchase +
				", paymentType='" + paymentType + '\'' +
				'}';
	}

	public boolean isCompleted(){
		// A base payment counts as completed at once; card payments wait for a cash transaction
		// id.
		return true;
	}
}
