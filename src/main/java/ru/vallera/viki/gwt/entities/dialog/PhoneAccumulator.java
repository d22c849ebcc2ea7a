/*
 * Keyboard input of phone digits: only digits up to PhoneUtils.MAX_PHONE_LENGTH are accepted, and
 * each refresh sends the raw digits with their PhoneUtils display form.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.utils.PhoneUtils;

/**
 * Phone number: up to ten digits after +7, shown as +7 (XXX) XXX-XX-XX.
 */
public class PhoneAccumulator extends KeyboardAccumulator {

	public PhoneAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction) {
		super(inputListener, onMainButtonAction);
		setInputValidator(InputValidator.of(s -> StringUtils.isEmpty(s) || (StringUtils.isNumeric(s) && s.length() <= PhoneUtils.MAX_PHONE_LENGTH)));
	}

	@Override
	public void refresh() {
		String input = getInputString();
		// Empty input is shown as an empty string instead of being formatted.
		inputListener.accept(input, StringUtils.isEmpty(input) ? "" : PhoneUtils.displayPhone(input));
	}
}
