/*
 * Keyboard input whose displayed text masks every character except the last while hidden. For
 * example, "abc" is shown as "••c", and switchHidden() shows the full text.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Аккумулятор для скрытого ввода
 * <p>
 */
public class PasswordAccumulator extends KeyboardAccumulator {
	public static final char CHAR_PLACEHOLDER = '•';
	public PasswordAccumulator(BiConsumer<String, String> inputListener, Consumer<String> onMainButtonAction) {
		// The listener gets the raw string twice here. refresh() then replaces the display
		// argument with the masked form.
		super((str) -> inputListener.accept(str, str), onMainButtonAction);
	}

	@Override
	public void refresh() {
		String inputString = getInputString();
		// For empty input the count is -1. StringUtils.repeat then gives "" and the substring
		// gives "", so nothing is shown.
		int repeatCount = StringUtils.length(inputString) - 1;
		inputListener.accept(inputString, isHidden() ?
			(StringUtils.repeat(CHAR_PLACEHOLDER, repeatCount) + StringUtils.substring(inputString, repeatCount))
				: inputString);
	}
}
