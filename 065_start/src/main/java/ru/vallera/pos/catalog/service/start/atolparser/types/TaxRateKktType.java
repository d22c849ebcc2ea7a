/*
 * Maps the numeric tax-rate index of the cash register to a catalog Tax value. Two sentinel
 * entries cover a missing index and an unknown one.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.catalog.Tax;

public enum TaxRateKktType {

	DEFAULT(0, Tax.DEFAULT),
	NDS_0(1, Tax.NDS_0),
	NDS_10(2, Tax.NDS_10),
	NDS_20(3, Tax.NDS_20),
	NDS_NO_TAX(4, Tax.NDS_NO_TAX),
	NDS_10_CALCULATED(5, Tax.NDS_10_CALCULATED),
	NDS_20_CALCULATED(6, Tax.NDS_20_CALCULATED),
	/**
	 * Both sentinels map to Tax.DEFAULT, so getTax on a missing or unknown rate returns the
	 * default tax.
	 */
	NOT_SUPPORTED(-1, Tax.DEFAULT),
	NOT_DEFINED(-2, Tax.DEFAULT),
	NDS_5(7, Tax.NDS_5),
	NDS_7(8, Tax.NDS_7),
	NDS_5_CALCULATED(9, Tax.NDS_5_CALCULATED),
	NDS_7_CALCULATED(10, Tax.NDS_7_CALCULATED),
	NDS_22(11, Tax.NDS_22),
	NDS_22_CALCULATED(12, Tax.NDS_22_CALCULATED);

	private final int typeIndex;
	private final Tax tax;

	TaxRateKktType(int typeIndex, Tax tax) {
		this.typeIndex = typeIndex;
		this.tax=tax;
	}

	public int getTypeIndex() {
		return typeIndex;
	}

	/**
	 * Scans every constant, sentinels included, for a matching index. For example, 3 gives NDS_20,
	 * 13 gives NOT_SUPPORTED, null gives NOT_DEFINED, and -1 or -2 match the sentinels directly.
	 */
	public static TaxRateKktType getTypeByIndex(Integer index) {
		if (index == null) {
			return NOT_DEFINED;
		}
		for (TaxRateKktType autoDiscType : values()) {
			if (autoDiscType.getTypeIndex() == index) {
				return autoDiscType;
			}
		}
		return NOT_SUPPORTED;
	}

	public static TaxRateKktType parse(String value) {
		// StringUtils.isNumeric is false for null, empty and signed text, so "-1" yields
		// NOT_DEFINED here, while "3" parses to NDS_20.
		if (!StringUtils.isNumeric(value)) {
			return NOT_DEFINED;
		}
		return getTypeByIndex(Integer.parseInt(value));
	}

	public Tax getTax() {
		return tax;
	}
}
