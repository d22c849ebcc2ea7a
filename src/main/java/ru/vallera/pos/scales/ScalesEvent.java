package ru.vallera.pos.scales;

/**
 * Listener of the scales module: weight changes, errors and connection state.
 */
public interface ScalesEvent {

	void eventWeightChange(WeightInfo weightInfo);

	void eventScalesError(String message);

	void eventScaleModuleOffline();

	void eventScaleModuleOnline();
}
