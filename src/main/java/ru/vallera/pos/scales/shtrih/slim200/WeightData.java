/*
 * Holds the decoded channel-state answer: the error code, a raw state bit mask, and the net and
 * tare weights. Each flag getter tests one bit of the mask through bit, for bits 3 to 9.
 */
package ru.vallera.pos.scales.shtrih.slim200;

/**
 * Answer of the scales to "channel state" (3Ah): error code, state flags, net weight and tare in
 * grams.
 */
class WeightData {

	private final int errorCode;
	private final int state;
	private final int weight;
	private final int taraWeight;

	WeightData(int errorCode, int state, int weight, int taraWeight) {
		this.errorCode = errorCode;
		this.state = state;
		this.weight = weight;
		this.taraWeight = taraWeight;
	}

	/**
	 * Tests bit n of state. For example, state 0x18 (binary 11000) has bits 3 and 4 set, so
	 * isTarePresent and isScalesIsStable are both true.
	 */
	private boolean bit(int n) {
		return (state & (1 << n)) != 0;
	}

	int getErrorCode() {
		return errorCode;
	}

	int getWeight() {
		return weight;
	}

	int getTaraWeight() {
		return taraWeight;
	}

	boolean isTarePresent() {
		return bit(3);
	}

	boolean isScalesIsStable() {
		return bit(4);
	}

	boolean isZeroOnStartError() {
		return bit(5);
	}

	boolean isOverloadScales() {
		return bit(6);
	}

	boolean isMeasureError() {
		return bit(7);
	}

	boolean isLittleWeight() {
		return bit(8);
	}

	boolean isNoAnswerADP() {
		return bit(9);
	}

	@Override
	public String toString() {
		return "WeightData{errorCode=" + errorCode + ", state=" + Integer.toBinaryString(state) + ", weight=" + weight
				+ ", taraWeight=" + taraWeight + '}';
	}
}
