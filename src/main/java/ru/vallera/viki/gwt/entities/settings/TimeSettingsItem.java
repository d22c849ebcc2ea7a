/*
 * Time setting on the time keyboard. The value must be two digits, a colon and two digits, so
 * "9:30" fails and "99:99" passes, since only the form is checked.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Time, typed as HH:mm.
 */
public class TimeSettingsItem extends EditableSettingsItem {

	public TimeSettingsItem(String title, Consumer<String> onChange) {
		this(title, "", onChange);
	}

	public TimeSettingsItem(String title, String value, Consumer<String> onChange) {
		super(title, value, onChange, s -> s != null && s.matches("\\d{2}:\\d{2}"));
		setKeyboardTask(ShowKeyboardTask.timeTask());
	}
}
