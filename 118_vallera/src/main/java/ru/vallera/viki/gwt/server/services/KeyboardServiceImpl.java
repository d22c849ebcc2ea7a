/*
 * Links the on-screen keyboard to its KeyboardClient. show and hide send tasks out through
 * sendEvent. The overridden apply and add methods pass key presses, delimiters, backspace, action
 * and hide signals to getClientSync(). The service acts as the KeyboardEventSource and, through
 * the interfaces it implements, as a KeyboardClientListener.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.KeyboardEventSource;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardClientListener;
import ru.vallera.viki.gwt.core.client.places.KeyboardClient;
import ru.vallera.viki.gwt.core.client.tasks.HideKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.server.rpc.KeyboardService;

public class KeyboardServiceImpl extends EventSourceService<KeyboardClient, KeyboardEventSource> implements KeyboardService, KeyboardEventSource, KeyboardClientListener {
	/**
	 * Fixes the serialization identity of this class; changing it makes previously serialized
	 * instances incompatible.
	 */
	private static final long serialVersionUID = 1565423742487216916L;
	/**
	 * A single HideKeyboardTask is reused for every hide() call. The field is not final, so it
	 * could be reassigned.
	 */
	private HideKeyboardTask hideTask = new HideKeyboardTask();

	public KeyboardServiceImpl() {
		super(GwtUIClient::getKeyboardClient);
	}

	public void show(final ShowKeyboardTask task) {
		sendEvent(task);
	}

	public void hide() {
		sendEvent(hideTask);
	}

	@Override
	protected KeyboardEventSource getInvoker() {
		return this;
	}

	@Override
	public void applyDelimiter(final String delimiter) {
		// Each of these overrides forwards its input unchanged and returns nothing, so any result
		// reaches the caller only through later tasks.
		getClientSync().applyDelimiter(delimiter);
	}

	@Override
	public void applyKey(final char keycode) {
		getClientSync().applyKey(keycode);
	}

	@Override
	public void applyBackspace() {
		getClientSync().applyBackspace();
	}

	@Override
	public void applyAction() {
		getClientSync().applyAction();
	}

	@Override
	public void addAction() {
		getClientSync().addAction();
	}

	@Override
	public void applyHide() {
		getClientSync().applyHide();
	}

}
