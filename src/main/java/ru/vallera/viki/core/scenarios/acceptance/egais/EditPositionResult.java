package ru.vallera.viki.core.scenarios.acceptance.egais;

import java.math.BigDecimal;
import java.util.Set;

/**
 * What was entered for a waybill position: real quantity, product barcode and excise codes.
 */
public class EditPositionResult {
	private final BigDecimal quantity;
	private final String barcode;
	private final Set<String> excises;

	public EditPositionResult(BigDecimal quantity, String barcode, Set<String> excises) {
		this.quantity = quantity;
		this.barcode = barcode;
		this.excises = excises;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getBarcode() {
		return barcode;
	}

	public Set<String> getExcises() {
		return excises;
	}
}
