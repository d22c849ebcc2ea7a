/*
 * Date setting on the date keyboard. The value must be two digits, a dot, two digits, a dot and
 * four digits, so a day or month of one digit fails.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Date, typed as dd.MM.yyyy.
 */
public class DateSettingsItem extends EditableSettingsItem {

	public DateSettingsItem(String title, Consumer<String> onChange) {
		this(title, "", onChange);
	}

	public DateSettingsItem(String title, String value, Consumer<String> onChange) {
		// Null fails rather than throwing. The pattern checks only the form, not whether the day
		// exists.
		super(title, value, onChange, s -> s != null && s.matches("\\d{2}\\.\\d{2}\\.\\d{4}"));
		setKeyboardTask(ShowKeyboardTask.dateTask());
	}
}
