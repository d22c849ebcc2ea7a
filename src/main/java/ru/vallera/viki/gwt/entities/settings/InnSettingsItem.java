/*
 * INN setting on the integer keyboard, checked by InnValidator.validate. individualOrEmpty
 * switches to an apply validator for an individual's number or an empty value, and returns this so
 * calls can be chained.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.utils.validators.InnValidator;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;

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

	/**
	 * Accepts only a person's INN (12 digits) or nothing.
	 */
	public InnSettingsItem individualOrEmpty() {
		// StringUtils.isEmpty lets both null and "" pass before validateIndividual runs.
		setApplyValidator(InputValidator.of(s -> StringUtils.isEmpty(s) || InnValidator.validateIndividual(s)));
		return this;
	}
}
