package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.LoginTask;

/**
 * What the browser sends to the login screen.
 */
public interface LoginPlaceClient {

	void onPinInput(String pin);

	LoginTask getLoginTask();
}
