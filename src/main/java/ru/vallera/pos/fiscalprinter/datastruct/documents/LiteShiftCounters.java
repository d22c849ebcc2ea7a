/*
 * A mutable holder of the few shift counters the printer reports quickly; a reader fills it
 * through the setters and callers read it through the getters. Nothing is derived, checked or
 * combined between the two.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * The few shift sums (kopecks) the printer gives quickly, with the shift state and the unsent OFD documents.
 */
public class LiteShiftCounters {

	/**
	 * Every sum starts at zero until it is set, so a field the filling code skips reads as zero
	 * rather than as unknown.
	 */
	private long sumCashPurchase;
	private long sumCashReturn;
	private long sumCashlessPurchase;
	private long sumCashlessReturn;
	private long sumCashEnd;
	/**
	 * Holds a count of documents, not a sum, unlike the other long fields.
	 */
	private long unsentOfdDocumentsCount;
	/**
	 * False by default, so an object nobody filled reports a closed shift.
	 */
	private boolean shiftOpen;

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

	public long getSumCashEnd() {
		return sumCashEnd;
	}

	public void setSumCashEnd(long sumCashEnd) {
		this.sumCashEnd = sumCashEnd;
	}

	public long getUnsentOfdDocumentsCount() {
		return unsentOfdDocumentsCount;
	}

	public void setUnsentOfdDocumentsCount(long unsentOfdDocumentsCount) {
		this.unsentOfdDocumentsCount = unsentOfdDocumentsCount;
	}

	public boolean isShiftOpen() {
		return shiftOpen;
	}

	public void setShiftOpen(boolean shiftOpen) {
		this.shiftOpen = shiftOpen;
	}

}
