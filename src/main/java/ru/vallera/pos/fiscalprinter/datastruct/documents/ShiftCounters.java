/*
 * Holds a shift's thirty counters as plain long fields, each with a getter and a setter. Values
 * are stored exactly as given, and nothing is derived or cross-checked, so the code that fills the
 * object decides how totals such as sales relate to the cash and cashless parts. Because every
 * field is primitive, the serialized form is just these numbers.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;

/**
 * Counters and sums (kopecks) of a shift as the fiscal printer keeps them.
 */
public class ShiftCounters implements Serializable {

	/**
	 * Every counter starts at zero, so a field the filling code skips reads the same as a real
	 * zero.
	 */
	private long shiftNum;
	private long sumCashEnd;
	/**
	 * Sale and return totals are separate fields, not sums of the per-payment fields below, and
	 * nothing keeps them consistent.
	 */
	private long sumSale;
	private long sumReturn;
	/**
	 * Counts are set independently of their sums, so a zero count beside a nonzero sum is
	 * accepted.
	 */
	private long countSale;
	private long countReturn;
	/**
	 * Cash-in and cash-out each keep both a sum and a count.
	 */
	private long sumCashIn;
	private long sumCashOut;
	private long countCashIn;
	private long countCashOut;
	/**
	 * From here purchases and returns are split by payment: cash and cashless each carry both sums
	 * and counts.
	 */
	private long sumCashPurchase;
	private long sumCashReturn;
	private long sumCashlessPurchase;
	private long sumCashlessReturn;
	private long countCashPurchase;
	private long countCashReturn;
	private long countCashlessPurchase;
	private long countCashlessReturn;
	/**
	 * The outflow group names its sums outflowSum and outflowSumReturn, unlike the sumX pattern
	 * used elsewhere, which matters when searching for a field.
	 */
	private long countOutflow;
	private long countOutflowReturn;
	private long outflowSum;
	private long outflowSumReturn;
	/**
	 * Barter, prepayment and postpayment have sums only, with no matching count fields.
	 */
	private long sumBarterPurchase;
	private long sumBarterReturn;
	private long sumPrePaymentPurchase;
	private long sumPrePaymentReturn;
	private long sumPostPaymentPurchase;
	private long sumPostPaymentReturn;
	/**
	 * The defer pair uses Amount and Count in its names rather than sum and count.
	 */
	private long deferAmount;
	private long deferCount;

	public long getShiftNum() {
		return shiftNum;
	}

	/**
	 * Setters take a primitive long: passing a null Long unboxes and throws NullPointerException
	 * at the call, so a source that may lack a value must map it first.
	 */
	public void setShiftNum(long shiftNum) {
		this.shiftNum = shiftNum;
	}

	public long getSumCashEnd() {
		return sumCashEnd;
	}

	/**
	 * Any long is stored, negatives included; no setter validates or clamps.
	 */
	public void setSumCashEnd(long sumCashEnd) {
		this.sumCashEnd = sumCashEnd;
	}

	/**
	 * Getters return primitives, so they never yield null.
	 */
	public long getSumSale() {
		return sumSale;
	}

	public void setSumSale(long sumSale) {
		this.sumSale = sumSale;
	}

	public long getSumReturn() {
		return sumReturn;
	}

	public void setSumReturn(long sumReturn) {
		this.sumReturn = sumReturn;
	}

	public long getCountSale() {
		return countSale;
	}

	public void setCountSale(long countSale) {
		this.countSale = countSale;
	}

	public long getCountReturn() {
		return countReturn;
	}

	public void setCountReturn(long countReturn) {
		this.countReturn = countReturn;
	}

	public long getSumCashIn() {
		return sumCashIn;
	}

	public void setSumCashIn(long sumCashIn) {
		this.sumCashIn = sumCashIn;
	}

	public long getSumCashOut() {
		return sumCashOut;
	}

	public void setSumCashOut(long sumCashOut) {
		this.sumCashOut = sumCashOut;
	}

	public long getCountCashIn() {
		return countCashIn;
	}

	public void setCountCashIn(long countCashIn) {
		this.countCashIn = countCashIn;
	}

	public long getCountCashOut() {
		return countCashOut;
	}

	public void setCountCashOut(long countCashOut) {
		this.countCashOut = countCashOut;
	}

	public long getSumCashPurchase() {
		return sumCashPurchase;
	}

	public void setSumCashPurchase(long sumCashPurchase) {
		this.sumCashPurchase = sumCashPurchase;
	}

	public long getSumCashReturn() {
		return sumCashReturn;
	}

	public void setSumCashReturn(long sumCashReturn) {
		this.sumCashReturn = sumCashReturn;
	}

	public long getSumCashlessPurchase() {
		return sumCashlessPurchase;
	}

	public void setSumCashlessPurchase(long sumCashlessPurchase) {
		this.sumCashlessPurchase = sumCashlessPurchase;
	}

	public long getSumCashlessReturn() {
		return sumCashlessReturn;
	}

	public void setSumCashlessReturn(long sumCashlessReturn) {
		this.sumCashlessReturn = sumCashlessReturn;
	}

	public long getCountCashPurchase() {
		return countCashPurchase;
	}

	public void setCountCashPurchase(long countCashPurchase) {
		this.countCashPurchase = countCashPurchase;
	}

	public long getCountCashReturn() {
		return countCashReturn;
	}

	public void setCountCashReturn(long countCashReturn) {
		this.countCashReturn = countCashReturn;
	}

	public long getCountCashlessPurchase() {
		return countCashlessPurchase;
	}

	public void setCountCashlessPurchase(long countCashlessPurchase) {
		this.countCashlessPurchase = countCashlessPurchase;
	}

	public long getCountCashlessReturn() {
		return countCashlessReturn;
	}

	public void setCountCashlessReturn(long countCashlessReturn) {
		this.countCashlessReturn = countCashlessReturn;
	}

	public long getCountOutflow() {
		return countOutflow;
	}

	public void setCountOutflow(long countOutflow) {
		this.countOutflow = countOutflow;
	}

	public long getCountOutflowReturn() {
		return countOutflowReturn;
	}

	public void setCountOutflowReturn(long countOutflowReturn) {
		this.countOutflowReturn = countOutflowReturn;
	}

	public long getOutflowSum() {
		return outflowSum;
	}

	public void setOutflowSum(long outflowSum) {
		this.outflowSum = outflowSum;
	}

	public long getOutflowSumReturn() {
		return outflowSumReturn;
	}

	public void setOutflowSumReturn(long outflowSumReturn) {
		this.outflowSumReturn = outflowSumReturn;
	}

	public long getSumBarterPurchase() {
		return sumBarterPurchase;
	}

	public void setSumBarterPurchase(long sumBarterPurchase) {
		this.sumBarterPurchase = sumBarterPurchase;
	}

	public long getSumBarterReturn() {
		return sumBarterReturn;
	}

	public void setSumBarterReturn(long sumBarterReturn) {
		this.sumBarterReturn = sumBarterReturn;
	}

	public long getSumPrePaymentPurchase() {
		return sumPrePaymentPurchase;
	}

	public void setSumPrePaymentPurchase(long sumPrePaymentPurchase) {
		this.sumPrePaymentPurchase = sumPrePaymentPurchase;
	}

	public long getSumPrePaymentReturn() {
		return sumPrePaymentReturn;
	}

	public void setSumPrePaymentReturn(long sumPrePaymentReturn) {
		this.sumPrePaymentReturn = sumPrePaymentReturn;
	}

	public long getSumPostPaymentPurchase() {
		return sumPostPaymentPurchase;
	}

	public void setSumPostPaymentPurchase(long sumPostPaymentPurchase) {
		this.sumPostPaymentPurchase = sumPostPaymentPurchase;
	}

	public long getSumPostPaymentReturn() {
		return sumPostPaymentReturn;
	}

	public void setSumPostPaymentReturn(long sumPostPaymentReturn) {
		this.sumPostPaymentReturn = sumPostPaymentReturn;
	}

	public long getDeferAmount() {
		return deferAmount;
	}

	public void setDeferAmount(long deferAmount) {
		this.deferAmount = deferAmount;
	}

	public long getDeferCount() {
		return deferCount;
	}

	public void setDeferCount(long deferCount) {
		// Adding a counter here means adding a field plus a getter and a setter; no other place in
		// this class needs updating.
		this.deferCount = deferCount;
	}

}
