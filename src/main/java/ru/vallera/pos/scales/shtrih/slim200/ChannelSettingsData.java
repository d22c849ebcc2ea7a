package ru.vallera.pos.scales.shtrih.slim200;

/**
 * Parameters of the current weighing channel (E8h); only the minimal weight (grams) is used.
 * Without an answer the minimal weight is 0.
 */
class ChannelSettingsData {

	private int minWeight;

	ChannelSettingsData() {
	}

	ChannelSettingsData(int minWeight) {
		this.minWeight = minWeight;
	}

	int getMinWeight() {
		return minWeight;
	}
}
