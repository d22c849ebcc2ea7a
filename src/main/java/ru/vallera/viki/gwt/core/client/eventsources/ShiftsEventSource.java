package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;

/**
 * What the shifts place sends to the browser: the shift state and its counters.
 */
public interface ShiftsEventSource extends EventSource {

	void updateShiftInfo(ShiftInfo info);

	void updateShiftCounters(ShiftCountersInfo info);
}
