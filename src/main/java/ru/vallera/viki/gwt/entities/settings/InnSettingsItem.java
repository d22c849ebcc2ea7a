package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.cynelin.utils.validators.InnValidator;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * INN (taxpayer number) of a company or a person.
 */
public class InnSettingsItem extends EditableSettingsItem {

	public InnSettingsItem(String title, Consumer<String> onChange) {
		this(title, "", onChange);
	}

	public InnSettingsItem(String title, String value, Consumer<String> onChange) {
		super(title, value, onChange, InnValidator::validate);
		setKeyboardTask(ShowKeyboardTask.integerTask());
	}
}
