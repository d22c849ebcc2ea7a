/*
 * Connects the shifts screen to the shift management code. The fluent setters store the handlers
 * for the five buttons, and the matching do methods run them when the browser presses a button.
 * Shift state and counters pass straight through to the event source.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.core.client.eventsources.ShiftsEventSource;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.shift.ShiftsPlace;
import ru.vallera.viki.gwt.places.shift.ShiftsPlaceManager;

/**
 * The shifts screen: its buttons run what the shift management mode set; the shift state and
 * counters go to the browser.
 */
class ShiftsPlaceImpl extends HasEventSourceClientImpl<ShiftsEventSource> implements ShiftsPlace {

	/**
	 * Volatile so that a handler set on one thread is seen by the thread that later runs the
	 * button; the same holds for the four fields below.
	 */
	private volatile Runnable onOpen;
	private volatile Runnable onClose;
	private volatile Runnable onCashIn;
	private volatile Runnable onCashOut;
	private volatile Runnable onBannerAction;

	@Override
	public String getPlaceName() {
		return "shifts";
	}

	/**
	 * Returns this so that all the handlers can be set in one chained call.
	 */
	@Override
	public ShiftsPlaceManager onOpen(Runnable onOpen) {
		this.onOpen = onOpen;
		return this;
	}

	@Override
	public ShiftsPlaceManager onClose(Runnable onClose) {
		this.onClose = onClose;
		return this;
	}

	@Override
	public ShiftsPlaceManager onCashIn(Runnable onCashIn) {
		this.onCashIn = onCashIn;
		return this;
	}

	@Override
	public ShiftsPlaceManager onCashOut(Runnable onCashOut) {
		this.onCashOut = onCashOut;
		return this;
	}

	@Override
	public ShiftsPlaceManager onBannerAction(Runnable onBannerAction) {
		this.onBannerAction = onBannerAction;
		return this;
	}

	@Override
	public void updateShiftInfo(ShiftInfo info) {
		getEventSourceSync().updateShiftInfo(info);
	}

	@Override
	public void updateShiftCounters(ShiftCountersInfo info) {
		getEventSourceSync().updateShiftCounters(info);
	}

	@Override
	public void doOpenShift() {
		run(onOpen);
	}

	@Override
	public void doCloseShift() {
		run(onClose);
	}

	@Override
	public void doCashIn() {
		run(onCashIn);
	}

	@Override
	public void doCashOut() {
		run(onCashOut);
	}

	@Override
	public void doBannerAction() {
		run(onBannerAction);
	}

	/**
	 * A button whose handler was never set, or was set to null, does nothing instead of throwing.
	 */
	private static void run(Runnable action) {
		if (action != null) {
			action.run();
		}
	}
}
