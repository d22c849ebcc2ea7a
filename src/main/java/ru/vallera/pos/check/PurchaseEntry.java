package ru.vallera.pos.check;

import ru.vallera.pos.techprocess.StatePurchase;

/**
 * The check being made at the cash, with its state and the last position and payment numbers
 * given out.
 */
public class PurchaseEntry {

	private PurchaseEntity check;
	private StatePurchase state = StatePurchase.CLEAR;
	private long maxPositionNumber;
	private long maxPaymentNumber;

	public PurchaseEntity getCheck() {
		return check;
	}

	public void setCheck(PurchaseEntity check) {
		this.check = check;
	}

	public StatePurchase getState() {
		return state;
	}

	public void setState(StatePurchase state) {
		this.state = state;
	}

	public long getMaxPositionNumber() {
		return maxPositionNumber;
	}

	public void setMaxPositionNumber(long maxPositionNumber) {
		this.maxPositionNumber = maxPositionNumber;
	}

	public void setMaxPaymentNumber(long maxPaymentNumber) {
		this.maxPaymentNumber = maxPaymentNumber;
	}

	public long increaseMaxPaymentNumberAndReturn() {
		return ++maxPaymentNumber;
	}
}
