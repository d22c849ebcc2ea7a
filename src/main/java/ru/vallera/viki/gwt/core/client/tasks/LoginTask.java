package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * The login screen: its description, the PIN typed so far and the character that shows a typed
 * digit.
 */
public class LoginTask extends Task<Info> {

	private VikiClientProperty<String> description;
	private VikiClientProperty<String> pin;
	private String fillChar;

	public VikiClientProperty<String> getDescription() {
		return description;
	}

	public LoginTask setDescription(VikiClientProperty<String> description) {
		this.description = description;
		return this;
	}

	public VikiClientProperty<String> getPin() {
		return pin;
	}

	public LoginTask setPin(VikiClientProperty<String> pin) {
		this.pin = pin;
		return this;
	}

	public String getFillChar() {
		return fillChar;
	}

	public LoginTask setFillChar(String fillChar) {
		this.fillChar = fillChar;
		return this;
	}
}
