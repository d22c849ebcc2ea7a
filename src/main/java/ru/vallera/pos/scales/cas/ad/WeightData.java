package ru.vallera.pos.scales.cas.ad;

/**
 * One weight frame of CAS ER/AD scales: the weight as the scales print it (e.g. "0.068"), its unit
 * and the state flags.
 */
class WeightData {

	private String weight = "0";
	private String unit = "";
	private boolean stable;
	private boolean overload;
	private boolean negativeWeight;

	String getWeight() {
		return weight;
	}

	String getUnit() {
		return unit;
	}

	boolean isStable() {
		return stable;
	}

	boolean isOverload() {
		return overload;
	}

	boolean isNegativeWeight() {
		return negativeWeight;
	}

	static WeightData of(String weight, String unit, boolean stable, boolean overload, boolean negativeWeight) {
		WeightData data = new WeightData();
		data.weight = weight;
		data.unit = unit;
		data.stable = stable;
		data.overload = overload;
		data.negativeWeight = negativeWeight;
		return data;
	}

	@Override
	public String toString() {
		return "WeightData{weight='" + weight + "', unit='" + unit + "', stable=" + stable + ", overload=" + overload
				+ ", negativeWeight=" + negativeWeight + '}';
	}
}
