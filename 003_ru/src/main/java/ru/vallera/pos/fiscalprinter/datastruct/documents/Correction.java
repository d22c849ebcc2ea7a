/*
 * Holds the data of a correction document: the cashier, five payment sums, the correction and
 * purchase types, the tax, and the date, number and name of the reason. Each setter stores its
 * value and returns this, so a correction is built by one chain of calls. The tax mode lives in
 * the base document and is only re-exposed here with a Correction return type. getTotal folds the
 * five sums into one whole number of hundredths.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.cynelin.start.catalog.Tax;

public class Correction extends BaseFiscalDocument implements Serializable {
	/**
	 * Cashier of the correction; getCashier and setCashier override the base document's accessors.
	 */
	private Cashier cashier;

	/**
	 * The five sums are doubles in whole units that may carry a fraction; getTotal reads all of
	 * them, so a sum never set counts as zero.
	 */
	private double cashSum;
	private double cashlessSum;
	private double prepaidSum;
	private double postpaidSum;
	private double barterSum;

	private CorrectionType correctionType;

	/**
	 * Признак расчета
	 */
	private PurchaseType purchaseType;

	private LocalDate reasonDate;
	private String reasonNumber;
	private String reasonName;
	private Tax tax;

	@Override
	public Cashier getCashier() {
		return cashier;
	}

	@Override
	public Correction setCashier(Cashier cashier) {
		this.cashier = cashier;
		return this;
	}

	/**
	 * Наличные
	 */
	public double getCashSum() {
		return cashSum;
	}

	/**
	 * Наличные
	 */
	public Correction setCashSum(double cashSum) {
		this.cashSum = cashSum;
		return this;
	}

	/**
	 * Безналичные
	 */
	public double getCashlessSum() {
		return cashlessSum;
	}

	/**
	 * Безналичные
	 */
	public Correction setCashlessSum(double cashlessSum) {
		this.cashlessSum = cashlessSum;
		return this;
	}

	public double getPrepaidSum() {
		return prepaidSum;
	}

	public Correction setPrepaidSum(double prepaidSum) {
		this.prepaidSum = prepaidSum;
		return this;
	}

	public double getPostpaidSum() {
		return postpaidSum;
	}

	public Correction setPostpaidSum(double postpaidSum) {
		this.postpaidSum = postpaidSum;
		return this;
	}

	public double getBarterSum() {
		return barterSum;
	}

	public Correction setBarterSum(double barterSum) {
		this.barterSum = barterSum;
		return this;
	}

	public CorrectionType getCorrectionType() {
		return correctionType;
	}

	public Correction setCorrectionType(CorrectionType correctionType) {
		this.correctionType = correctionType;
		return this;
	}

	public PurchaseType getPurchaseType() {
		return purchaseType;
	}

	public Correction setPurchaseType(PurchaseType purchaseType) {
		this.purchaseType = purchaseType;
		return this;
	}

	public LocalDate getReasonDate() {
		return reasonDate;
	}

	public Correction setReasonDate(LocalDate reasonDate) {
		this.reasonDate = reasonDate;
		return this;
	}

	public String getReasonNumber() {
		return reasonNumber;
	}

	public Correction setReasonNumber(String reasonNumber) {
		this.reasonNumber = reasonNumber;
		return this;
	}

	public String getReasonName() {
		return reasonName;
	}

	public Correction setReasonName(String reasonName) {
		this.reasonName = reasonName;
		return this;
	}

	public Tax getTax() {
		return tax;
	}

	public Correction setTax(Tax tax) {
		this.tax = tax;
		return this;
	}

	/**
	 * Overridden only to narrow the return type, so setTaxMode can sit in the same chain as the
	 * other setters.
	 */
	@Override
	public Correction setTaxMode(TaxMode taxMode) {
		super.setTaxMode(taxMode);
		return this;
	}

	@Override
	public String toString() {
		return "Correction{" +
				"cashier=" + cashier +
				", cashSum=" + cashSum +
				", cashlessSum=" + cashlessSum +
				", prepaidSum=" + prepaidSum +
				", postpaidSum=" + postpaidSum +
				", barterSum=" + barterSum +
				", correctionType=" + correctionType +
				", purchaseType=" + purchaseType +
				", taxMode=" + getTaxMode() +
				", reasonDate=" + reasonDate +
				", reasonNumber='" + reasonNumber + '\'' +
				", reasonName='" + reasonName + '\'' +
				", tax=" + tax +
				'}';
	}

	/**
	 * Adds the sums as BigDecimal values built from each double's decimal string, scales by 100
	 * and drops any remaining fraction: cash 10.5 plus cashless 2.255 gives 12.755, then 1275.5,
	 * returned as 1275.
	 */
	public long getTotal() {
		return BigDecimal.valueOf(cashSum)
				.add(BigDecimal.valueOf(cashlessSum))
				.add(BigDecimal.valueOf(prepaidSum))
				.add(BigDecimal.valueOf(postpaidSum))
				.add(BigDecimal.valueOf(barterSum))
				.multiply(BigDecimal.valueOf(100))
				.longValue();
	}
}
