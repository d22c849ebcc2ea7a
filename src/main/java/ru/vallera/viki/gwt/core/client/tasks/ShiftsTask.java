package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * Update of the shifts place: its info is the shift state (ShiftInfo) or its counters
 * (ShiftCountersInfo).
 */
public class ShiftsTask extends Task<Info> {

	public ShiftsTask() {
	}

	public ShiftsTask(Info info) {
		setInfo(info);
	}
}
