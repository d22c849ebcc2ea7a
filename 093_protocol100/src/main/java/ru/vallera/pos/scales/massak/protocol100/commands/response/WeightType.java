/*
 * Maps the unit id byte in a weight reply to a factor that turns raw counts into grams;
 * GetWeightResponse multiplies both weight and tare by this factor.
 */
package ru.vallera.pos.scales.massak.protocol100.commands.response;

import java.math.BigDecimal;
import java.util.stream.Stream;

/**
 * Единицы измерения (коэффициенты) для перевода в граммы
 */
public enum WeightType {
	/**
	 * A raw 1234 with id 0 gives 123.4 g, which GetWeightResponse truncates to 123.
	 */
	HUNDRED_MILLIGRAMMES((byte) 0, new BigDecimal("0.1"), "100 мг"),
	GRAMMES((byte) 1, BigDecimal.ONE, "1 г"),
	TEN_GRAMMES((byte) 2, BigDecimal.TEN, "10 г"),
	HUNDRED_GRAMMES((byte) 3, new BigDecimal("100"), "100 г"),
	KILOGRAMMES((byte) 4, new BigDecimal("1000"), "1 кг");

	private BigDecimal factor;
	private String description;
	private byte id;

	WeightType(byte id, BigDecimal factor, String description) {
		this.id = id;
		this.factor = factor;
		this.description = description;
	}

	public static WeightType fromId(byte id) {
		// Any id not listed falls back to GRAMMES, so the raw value is then taken as grams
		// unchanged.
		return Stream.of(values()).filter(t -> t.getId() == id).findFirst().orElse(WeightType.GRAMMES);
	}

	public BigDecimal getFactor() {
		return factor;
	}

	public byte getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
