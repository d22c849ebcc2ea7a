package ru.vallera.viki.core.scenarios.purchase.products;

/**
 * A weight and whether it was read from the scales (rather than entered by hand).
 */
public class WeightResult {
	private final Long weight;
	private final boolean fromScales;

	public WeightResult(Long weight) {
		this(weight, true);
	}

	public WeightResult(Long weight, boolean fromScales) {
		this.weight = weight;
		this.fromScales = fromScales;
	}

	public Long getWeight() {
		return weight;
	}

	public boolean isFromScales() {
		return fromScales;
	}
}
