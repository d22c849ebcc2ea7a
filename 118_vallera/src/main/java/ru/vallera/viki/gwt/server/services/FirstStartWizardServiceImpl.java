/*
 * Drives the first-start wizard pages. Three methods pass caller-built page tasks to sendEvent,
 * and fireWidgetIsReady forwards the readiness signal to the wizard client returned by
 * getClientSync().
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.FirstStartWizardEventSource;
import ru.vallera.viki.gwt.core.client.places.FirstStartWizardPlaceClient;
import ru.vallera.viki.gwt.core.client.tasks.ShowSettingsPageTask;
import ru.vallera.viki.gwt.core.client.tasks.first_start.FirstStartKabinetPageTask;
import ru.vallera.viki.gwt.core.client.tasks.first_start.GreetingPageTask;
import ru.vallera.viki.gwt.server.rpc.FirstStartWizardService;

public class FirstStartWizardServiceImpl extends EventSourceService<FirstStartWizardPlaceClient, FirstStartWizardEventSource> implements FirstStartWizardService, FirstStartWizardEventSource {

	public FirstStartWizardServiceImpl() {
		super(GwtUIClient::getFirstStartWizardPlaceClient);
	}

	@Override
	protected FirstStartWizardEventSource getInvoker() {
		return this;
	}

	public void showGreetingPage(final GreetingPageTask value) {
		sendEvent(value);
	}

	public void showFirstStartKabinetPage(final FirstStartKabinetPageTask value) {
		sendEvent(value);
	}

	/**
	 * The factory test page is requested with a ShowSettingsPageTask rather than a task type of
	 * its own.
	 */
	public void showFactoryTestPage(final ShowSettingsPageTask value) {
		sendEvent(value);
	}

	@Override
	public void fireWidgetIsReady() {
		// Carries no data; it only tells the wizard client that the widget is ready.
		getClientSync().fireWidgetIsReady();
	}

}
