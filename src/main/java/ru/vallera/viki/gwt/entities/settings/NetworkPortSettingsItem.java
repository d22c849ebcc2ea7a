/*
 * Network port setting on the integer keyboard, checked by a range validator from 1 to 65535, so 0
 * and 65536 fall outside it.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.cynelin.utils.validators.Validators;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Network port (1-65535).
 */
public class NetworkPortSettingsItem extends EditableSettingsItem {

	public NetworkPortSettingsItem(String title, Consumer<String> onChange) {
		// Starts with an empty value.
		this(title, "", onChange);
	}

	public NetworkPortSettingsItem(String title, String value, Consumer<String> onChange) {
		super(title, value, onChange, Validators.longNonEmptyRangeValidator(1, 65535));
		setKeyboardTask(ShowKeyboardTask.integerTask());
	}
}
