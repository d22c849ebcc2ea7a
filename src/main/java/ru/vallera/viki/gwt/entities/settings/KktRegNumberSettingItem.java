/*
 * Sixteen-digit registration number typed on the integer keyboard. The pattern needs exactly 16
 * digits, so 15 or 17 fail, and null fails rather than throwing.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Registration number of the fiscal printer (16 digits).
 */
public class KktRegNumberSettingItem extends EditableSettingsItem {

	public KktRegNumberSettingItem(String title, Consumer<String> onChange) {
		this(title, "", onChange);
	}

	public KktRegNumberSettingItem(String title, String value, Consumer<String> onChange) {
		super(title, value, onChange, s -> s != null && s.matches("\\d{16}"));
		setKeyboardTask(ShowKeyboardTask.integerTask());
	}
}
