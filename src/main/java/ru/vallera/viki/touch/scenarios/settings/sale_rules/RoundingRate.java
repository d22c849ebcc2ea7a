package ru.vallera.viki.touch.scenarios.settings.sale_rules;

/**
 * Округление чека: the check sum is rounded down to a multiple of the rate (in kopecks) by the
 * loyalty rounding action; NONE has no action.
 */
public enum RoundingRate {

	NONE("Не округлять", null),
	KOP_10("До 10 копеек", 10L),
	KOP_50("До 50 копеек", 50L),
	RUB_1("До рубля", 100L),
	RUB_10("До 10 рублей", 1000L);

	private final String label;
	private final Long rate;

	RoundingRate(String label, Long rate) {
		this.label = label;
		this.rate = rate;
	}

	public String getLabel() {
		return label;
	}

	public Long getRate() {
		return rate;
	}

	/**
	 * The rate stored in the loyalty service; an unknown or missing rate is NONE.
	 */
	public static RoundingRate getRoundingRate(Long rate) {
		for (RoundingRate roundingRate : values()) {
			if (java.util.Objects.equals(roundingRate.rate, rate)) {
				return roundingRate;
			}
		}
		return NONE;
	}
}
