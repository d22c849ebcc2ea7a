/*
 * Login place named "login" that links the UI and the application. PIN input from the UI is
 * forwarded to the consumer given through setOnPinInput. Key, copy, paste and clear calls go to
 * the LoginEntity stored with setEntity, which is read back through the awaiter's waitFor.
 */
package ru.vallera.viki.gwt.ui;

import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.tasks.LoginTask;
import ru.vallera.viki.gwt.entities.LoginEntity;
import ru.vallera.viki.gwt.places.login.LoginPlace;

class LoginPlaceImpl implements LoginPlace {

	private Consumer<String> onPinInput;
	private VikiValueAwaiter<LoginEntity> locker = new VikiValueAwaiter<>("LoginEntityAwaiter");

	@Override
	public String getPlaceName() {
		return "login";
	}

	/* -------------------------- для подключения к UI ----------------------*/

	public void onPinInput(final String pinValue) {
		onPinInput.accept(pinValue);
	}

	/* ------------------------------ для VIKI ------------------*/

	@Override
	public LoginPlace setOnPinInput(Consumer<String> onPinInput) {
		// Both setters return this so that they can be chained.
		this.onPinInput = onPinInput;
		return this;
	}

	@Override
	public LoginPlace setEntity(LoginEntity entity) {
		this.locker.set(entity);
		return this;
	}

	@Override
	public void applyRawKey(Key key) {
		locker.waitFor().applyRawKey(key);
	}

	@Override
	public void copy() {
		locker.waitFor().copy();
	}

	@Override
	public void paste() {
		locker.waitFor().paste();
	}

	@Override
	public void clear() {
		locker.waitFor().clear();
	}

	public LoginTask getLoginTask() {
		return locker.waitFor().getTask();
	}
}
