/*
 * Connects the core client to the rest of the program in both directions. Overridden calls such as
 * hardware buttons, key sequences, screensaver toggles and settings queries go straight to
 * getClientSync(). Place changes and other tasks leave through sendEvent. The service also
 * registers itself as the ModeChanger of the Registrator's to-UI event bus, so mode changes raised
 * there arrive at doChangeMode.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.commons.ModeChanger;
import ru.vallera.viki.gwt.core.client.eventsources.CoreEventSource;
import ru.vallera.viki.gwt.core.client.places.CoreClient;
import ru.vallera.viki.gwt.core.client.tasks.ChangePlaceTask;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.EventTransfer;
import ru.vallera.viki.gwt.launcher.Registrator;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.server.rpc.CoreService;

public class CoreServiceImpl extends EventSourceService<CoreClient, CoreEventSource> implements CoreService, ModeChanger {
	/**
	 * Holds the Registrator returned by RegistratorImpl.getInstance() when the service is built;
	 * it is used only to reach the to-UI event bus.
	 */
	private final Registrator registratorImpl = RegistratorImpl.getInstance();

	public CoreServiceImpl() {
		super(GwtUIClient::getCoreClient);
	}

	@Override
	protected void injectTransfer(final EventTransfer<Event> transferVikiValueAwaiter) {
		// The base class handles the transfer first; only after that does this instance become the
		// bus's ModeChanger, so it is not registered before a transfer is injected.
		super.injectTransfer(transferVikiValueAwaiter);
		registratorImpl.getToUIEventBus().setModeChanger(this);
	}

	@Override
	public void fireHardwareButton(final int event) {
		// Only two codes trigger anything: 512 fires a release and 128 fires a press. Any other
		// value, for example 0, is silently ignored.
		if (event == 512) {
			getClientSync().fireHardwareButtonReleased();
		} else if (event == 128) {
			getClientSync().fireHardwareButtonPressed();
		}
	}

	@Override
	public void fireKeySequence(final String keySequence) {
		getClientSync().fireKeySequence(keySequence);
	}

	@Override
	public int getIdleTimeout() {
		return getClientSync().getIdleTimeout();
	}

	@Override
	public boolean isStandalone() {
		return getClientSync().isStandalone();
	}

	@Override
	public String getVersion() {
		// As with the other getters, the value comes from the client at call time and is not
		// cached here.
		return getClientSync().getVersion();

	}

	@Override
	public String getLogo() {
		return getClientSync().getLogo();
	}

	@Override
	public String getGoogleAnalyticsScript() {
		return getClientSync().getGoogleAnalyticsScript();
	}

	@Override
	public void fireShowScreensaver() {
		getClientSync().fireShowScreensaver();
	}

	@Override
	public void fireHideScreensaver() {
		getClientSync().fireHideScreensaver();
	}

	/**
	 * Wraps the place name alone in a ChangePlaceTask. It goes through send, which ends in
	 * sendEvent just like the two-argument form.
	 */
	public void doChangeMode(final String place) {
		send(new ChangePlaceTask(place));
	}

	/**
	 * Lets a follow-up task travel inside the same ChangePlaceTask as the place, so both arrive as
	 * a single event.
	 */
	public void doChangeMode(final String place, final TaskWithGwtEvent task) {
		sendEvent(new ChangePlaceTask(place, task));
	}

	public void send(final TaskWithGwtEvent task) {
		sendEvent(task);
	}

	@Override
	protected CoreEventSource getInvoker() {
		return this;
	}
}
