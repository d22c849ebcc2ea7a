/*
 * Cash desk number setting, typed on the integer keyboard and checked by a long range validator
 * from 1 to Integer.MAX_VALUE, so 0 is refused.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.cynelin.utils.validators.Validators;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Number of the cash desk.
 */
public class CashNumberSettingsItem extends EditableSettingsItem {

	public CashNumberSettingsItem(String title, Consumer<String> onChange) {
		// Starts with an empty value.
		this(title, "", onChange);
	}

	public CashNumberSettingsItem(String title, String value, Consumer<String> onChange) {
		super(title, value, onChange, Validators.longNonEmptyRangeValidator(1, Integer.MAX_VALUE));
		setKeyboardTask(ShowKeyboardTask.integerTask());
	}
}
