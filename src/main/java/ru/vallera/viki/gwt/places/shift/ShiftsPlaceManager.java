/*
 * Declares the shift screen's button handlers and data updates; each handler setter returns the
 * manager, so calls can be chained, as in onOpen(a).onClose(b).
 */
package ru.vallera.viki.gwt.places.shift;

import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The shift screen: its state, counters and the handlers of its buttons.
 */
public interface ShiftsPlaceManager extends DefaultPlaceManager {

	ShiftsPlaceManager onOpen(Runnable onOpen);

	ShiftsPlaceManager onClose(Runnable onClose);

	ShiftsPlaceManager onCashIn(Runnable onCashIn);

	ShiftsPlaceManager onCashOut(Runnable onCashOut);

	ShiftsPlaceManager onBannerAction(Runnable onBannerAction);

	/**
	 * Info and counters are updated by separate calls.
	 */
	void updateShiftInfo(ShiftInfo info);

	void updateShiftCounters(ShiftCountersInfo info);
}
