/*
 * Holds what EdoEditPositionScenario yields: a Tax, a BigDecimal quantity, simple, box and block
 * barcodes, and a set of excise strings. Every field is final and set only by the constructor, and
 * none is checked, so any of them may be null. The excise set is kept by reference, so whoever
 * built it still holds it, and changes made through either reference show in both.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import java.math.BigDecimal;
import java.util.Set;

import ru.cynelin.start.catalog.Tax;

/**
 * What was entered for a waybill position: tax, real quantity, barcodes and scanned excise codes.
 */
public class EditPositionResult {
	private final Tax tax;
	private final BigDecimal quantity;
	private final String simpleBarcode;
	private final String boxBarcode;
	private final String blockBarcode;
	private final Set<String> excises;

	public EditPositionResult(Tax tax, BigDecimal quantity, String simpleBarcode, String boxBarcode, String blockBarcode, Set<String> excises) {
		this.tax = tax;
		this.quantity = quantity;
		this.simpleBarcode = simpleBarcode;
		this.boxBarcode = boxBarcode;
		this.blockBarcode = blockBarcode;
		this.excises = excises;
	}

	public Tax getTax() {
		return tax;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getSimpleBarcode() {
		return simpleBarcode;
	}

	public String getBoxBarcode() {
		return boxBarcode;
	}

	public String getBlockBarcode() {
		return blockBarcode;
	}

	public Set<String> getExcises() {
		return excises;
	}
}
