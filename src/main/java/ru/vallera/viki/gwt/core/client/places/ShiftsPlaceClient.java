package ru.vallera.viki.gwt.core.client.places;

/**
 * Buttons of the shift screen.
 */
public interface ShiftsPlaceClient {

	void doOpenShift();

	void doCloseShift();

	void doCashIn();

	void doCashOut();

	void doBannerAction();
}
