/*
 * A mutable record of payment amounts split by kind (cash, cashless, prepayment, postpayment,
 * barter), plus a bank name, with no logic of its own.
 */
package ru.vallera.pos.check.service.start;

import java.math.BigDecimal;

public class PaymentsRecord {

	private String bankName;
	/**
	 * Each amount starts at zero, so reading one before its setter runs gives zero, while bankName
	 * stays null until set.
	 */
	private BigDecimal cash = BigDecimal.ZERO;
	private BigDecimal cashless = BigDecimal.ZERO;
	private BigDecimal prePayment = BigDecimal.ZERO;
	private BigDecimal postPayment = BigDecimal.ZERO;
	private BigDecimal barter = BigDecimal.ZERO;

	public String getBankName() {
		return bankName;
	}

	public PaymentsRecord setBankName(String bankName) {
		this.bankName = bankName;
		return this;
	}

	public BigDecimal getCash() {
		return cash;
	}

	/**
	 * Unlike most setters here, this one and setPostPayment return void, so they cannot be
	 * chained.
	 */
	public void setCash(BigDecimal cash) {
		this.cash = cash;
	}

	public BigDecimal getCashless() {
		return cashless;
	}

	public PaymentsRecord setCashless(BigDecimal cashless) {
		this.cashless = cashless;
		return this;
	}

	public BigDecimal getPrePayment() {
		return prePayment;
	}

	public PaymentsRecord setPrePayment(BigDecimal prePayment) {
		this.prePayment = prePayment;
		return this;
	}

	public BigDecimal getPostPayment() {
		return postPayment;
	}

	public void setPostPayment(BigDecimal postPayment) {
		this.postPayment = postPayment;
	}

	public BigDecimal getBarter() {
		return barter;
	}

	public PaymentsRecord setBarter(BigDecimal barter) {
		this.barter = barter;
		return this;
	}
}
