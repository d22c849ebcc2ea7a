package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Shows and hides the on-screen keyboard.
 */
public interface KeyboardEventSource extends EventSource {

	void show(ShowKeyboardTask task);

	void hide();
}
