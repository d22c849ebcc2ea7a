package ru.vallera.pos.bank.datastruct;

/**
 * Cancel of a sale of the current bank day; carries the same references as a refund.
 */
public class ReversalData extends RefundData {

	@Override
	public String toString() {
		return "ReversalData{" + super.toString() + '}';
	}
}
