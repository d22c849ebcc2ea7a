/*
 * Carries the settings for a text input: placeholder, a validity predicate, and the keyboard task
 * to show.
 */
package ru.vallera.viki.core.scenarios.common.input;

import java.util.function.Predicate;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

public class InputStringParam {

	private final String placeHolder;
	private final Predicate<String> validator;
	private final ShowKeyboardTask keyboardTask;
	/**
	 * Stays empty unless setInitText is called, so callers that never set it get no preset text.
	 */
	private String initText = "";

	public InputStringParam(String placeHolder, Predicate<String> validator, ShowKeyboardTask keyboardTask) {
		this.placeHolder = placeHolder;
		this.validator = validator;
		this.keyboardTask = keyboardTask;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public Predicate<String> getValidator() {
		return validator;
	}

	public ShowKeyboardTask getKeyboardTask() {
		return keyboardTask;
	}

	public String getInitText() {
		return initText;
	}

	/**
	 * Returns this so that it can be chained onto the constructor.
	 */
	public InputStringParam setInitText(String initText) {
		this.initText = initText;
		return this;
	}
}
