/*
 * PIN variant of the password row that uses the integer keyboard by default and, unlike its
 * parent, honours setKeyboardTask.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.cynelin.utils.validators.Validators;

public class PincodeSettingsItem extends PasswordSettingsItem {

    private ShowKeyboardTask keyboardTask = ShowKeyboardTask.integerTask();

    public PincodeSettingsItem(String title, String description, Consumer<String> onChange, int maxLength) {
        // Save needs a validator built by stringLengthExactValidator(maxLength), while typing
        // rejects any text longer than maxLength; with 4, the input '12345' is refused.
        super(title, description, onChange, Validators.stringLengthExactValidator(maxLength));
        setInputValidator(InputValidator.of((Predicate<String>) s -> StringUtils.length(s) <= maxLength));
    }

    public PincodeSettingsItem(String title, String description, Consumer<String> onChange) {
        // No input validator is set, so the dialog falls back to one derived from the keyboard
        // task.
        super(title, description, onChange);
    }

    @Override
    protected ShowKeyboardTask getKeyboardTask() {
        return keyboardTask;
    }

    @Override
    public PincodeSettingsItem setKeyboardTask(ShowKeyboardTask keyboardTask) {
        this.keyboardTask = keyboardTask;
        return this;
    }
}
