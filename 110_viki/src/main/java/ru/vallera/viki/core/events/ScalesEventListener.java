/*
 * Scales listener: weight changes and errors must be handled, while the online and offline notices
 * default to doing nothing.
 */
package ru.vallera.viki.core.events;

import ru.vallera.pos.scales.WeightInfo;

public interface ScalesEventListener {
	void onWeightChanged(WeightInfo weightInfo);
	void onScalesError(String error);

	default void onScalesOnline() {
	}

	default void onScalesOffline() {
	}
}
