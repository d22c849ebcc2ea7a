/*
 * Immutable value for one scales reading, compared field by field so two identical readings are
 * equal. The shorter constructors chain down to the full one and fill in defaults: not overloaded,
 * no tare, a tare weight of 0, and zero derived from the weight.
 */
package ru.vallera.pos.scales;

import java.io.Serializable;
import java.util.Objects;

/**
 * One reading of the scales: weight and tare in grams and the state flags.
 */
public class WeightInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int weight;
	private final boolean stable;
	/**
	 * overload has no getter; it takes part in equals and hashCode but is left out of toString.
	 */
	private final boolean overload;
	private final boolean zero;
	private final boolean tare;
	private final int tareWeight;

	/**
	 * No weight: zero grams, not stable.
	 */
	public WeightInfo() {
		this(0, false);
	}

	public WeightInfo(int weight, boolean stable) {
		this(weight, stable, false);
	}

	public WeightInfo(int weight, boolean stable, boolean overload) {
		// zero is derived here: a weight of 0 gives true, and any other weight, including a
		// negative one, gives false.
		this(weight, stable, overload, weight == 0, false, 0);
	}

	public WeightInfo(int weight, boolean stable, boolean overload, boolean zero, boolean tare, int tareWeight) {
		this.weight = weight;
		this.stable = stable;
		this.overload = overload;
		this.zero = zero;
		this.tare = tare;
		this.tareWeight = tareWeight;
	}

	/**
	 * @return вес в граммах
	 */
	public int getWeight() {
		return weight;
	}

	public boolean isStable() {
		return stable;
	}

	public boolean isZero() {
		return zero;
	}

	public boolean isTare() {
		return tare;
	}

	public int getTareWeight() {
		return tareWeight;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof WeightInfo)) {
			return false;
		}
		WeightInfo that = (WeightInfo) o;
		return weight == that.weight && stable == that.stable && overload == that.overload && zero == that.zero
				&& tare == that.tare && tareWeight == that.tareWeight;
	}

	@Override
	public int hashCode() {
		return Objects.hash(weight, stable, overload, zero, tare, tareWeight);
	}

	@Override
	public String toString() {
		return "WeightInfo{weight=" + weight + ", stable=" + stable + ", zero=" + zero + ", tare=" + tare
				+ ", tareWeight=" + tareWeight + '}';
	}
}
