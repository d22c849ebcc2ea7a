package ru.vallera.pos.fiscalprinter.datastruct.documents;

import org.apache.commons.lang3.StringUtils;

/**
 * Measure of quantity (FFD 1.2 tag 2108) and the catalog measure codes that stand for it. The
 * tag value is also the measure code of ATOL goods files.
 */
public enum MeasureType {
	MEASURE_PIECE(0, "шт", "ед"),
	MEASURE_GRAM(10, "г"),
	MEASURE_KILOGRAM(11, "кг"),
	MEASURE_TON(12, "т"),
	MEASURE_METER(22, "м"),
	MEASURE_SQUARE_METER(32, "м2", "кв.м"),
	MEASURE_MILLILITER(40, "мл"),
	MEASURE_LITER(41, "л"),
	MEASURE_CUBIC_METER(42, "м3", "куб.м"),
	MEASURE_OTHER(255);

	private final int tag;
	private final String[] codes;

	MeasureType(int tag, String... codes) {
		this.tag = tag;
		this.codes = codes;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * The catalog code of this measure; the other measure has none.
	 */
	public String getFirstCode() {
		return codes.length > 0 ? codes[0] : null;
	}

	/**
	 * A product without a measure code counts in pieces; an unknown code is the other measure.
	 */
	public static MeasureType ofCode(String code) {
		if (StringUtils.isBlank(code)) {
			return MEASURE_PIECE;
		}
		for (MeasureType type : values()) {
			for (String c : type.codes) {
				if (c.equalsIgnoreCase(code.trim())) {
					return type;
				}
			}
		}
		return MEASURE_OTHER;
	}

	/**
	 * @return null for a code that is no measure
	 */
	public static MeasureType ofAtolCode(Integer code) {
		if (code != null) {
			for (MeasureType type : values()) {
				if (type.tag == code) {
					return type;
				}
			}
		}
		return null;
	}
}
