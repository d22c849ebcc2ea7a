/*
 * Connects the shift place with the browser. Button calls (open, close, cash in, cash out, banner)
 * go to the ShiftsPlaceClient after getClientSync waits for the UI to be registered. As the
 * place's event source, shift info and counter updates go out as ShiftsTask events.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.core.client.eventsources.ShiftsEventSource;
import ru.vallera.viki.gwt.core.client.places.ShiftsPlaceClient;
import ru.vallera.viki.gwt.core.client.tasks.ShiftsTask;
import ru.vallera.viki.gwt.server.rpc.ShiftsService;

/**
 * Shifts place: its buttons go to the place's client, the shift state and counters to the browser.
 */
public class ShiftsServiceImpl extends EventSourceService<ShiftsPlaceClient, ShiftsEventSource> implements ShiftsService, ShiftsEventSource {

	public ShiftsServiceImpl() {
		super(GwtUIClient::getShiftsPlaceClient);
	}

	@Override
	protected ShiftsEventSource getInvoker() {
		return this;
	}

	@Override
	public void doOpenShift() {
		// Blocks until the place's client is set, then runs the action; nothing is returned to the
		// browser.
		getClientSync().doOpenShift();
	}

	@Override
	public void doCloseShift() {
		getClientSync().doCloseShift();
	}

	@Override
	public void doCashIn() {
		getClientSync().doCashIn();
	}

	@Override
	public void doCashOut() {
		getClientSync().doCashOut();
	}

	@Override
	public void doBannerAction() {
		getClientSync().doBannerAction();
	}

	@Override
	public void updateShiftInfo(ShiftInfo info) {
		// ShiftsTask has a constructor for each kind of info, so shift info and counters each go
		// out as a task of their own.
		sendEvent(new ShiftsTask(info));
	}

	@Override
	public void updateShiftCounters(ShiftCountersInfo info) {
		sendEvent(new ShiftsTask(info));
	}
}
