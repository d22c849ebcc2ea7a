/*
 * Shows the first start wizard's pages in the browser. Each show method switches to the wizard
 * place and waits on widgetLocker until fireWidgetIsReady is called. It then registers the page
 * with the GraveDigger, whose callback sends the page's task through the event source. Because the
 * wait comes before the registration, a page's task is sent only after the widget has reported it
 * is ready.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.executors.VikiLocker;
import ru.vallera.viki.gwt.core.client.eventsources.FirstStartWizardEventSource;
import ru.vallera.viki.gwt.core.client.places.FirstStartWizardPlaceClient;
import ru.vallera.viki.gwt.entities.FirstStartKabinetPageEntity;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.GreetingPageEntity;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.wizard.FirstStartWizardPlaceManager;

/**
 * The first start wizard. Its pages go to the browser once the wizard widget reports it is ready.
 */
class FirstStartWizardPlaceImpl extends HasEventSourceClientImpl<FirstStartWizardEventSource>
		implements FirstStartWizardPlaceManager, FirstStartWizardPlaceClient {

	private final GraveDigger graveDigger = new GraveDigger();
	/**
	 * Counted down by fireWidgetIsReady; until then each show method blocks after switching place.
	 */
	private final VikiLocker widgetLocker = new VikiLocker();

	@Override
	public String getPlaceName() {
		return "wizard";
	}

	@Override
	public void showGreeting(GreetingPageEntity page) {
		// The place is shown before the wait begins, since the ready report comes from the wizard
		// widget.
		show();
		widgetLocker.await();
		// The callback sends the page's task through the greeting page event.
		graveDigger.entityBorned(page, task -> getEventSourceSync().showGreetingPage(task));
	}

	@Override
	public void showFirstStartKabinet(FirstStartKabinetPageEntity page) {
		show();
		widgetLocker.await();
		// Same steps as showGreeting, sent as a kabinet page.
		graveDigger.entityBorned(page, task -> getEventSourceSync().showFirstStartKabinetPage(task));
	}

	@Override
	public void showFactoryTestPage(SettingsPageEntity page) {
		show();
		widgetLocker.await();
		// Same steps again; the factory test page is a settings page entity.
		graveDigger.entityBorned(page, task -> getEventSourceSync().showFactoryTestPage(task));
	}

	@Override
	public void fireWidgetIsReady() {
		// Releases the show calls that are waiting in widgetLocker.await().
		widgetLocker.countDown();
	}
}
