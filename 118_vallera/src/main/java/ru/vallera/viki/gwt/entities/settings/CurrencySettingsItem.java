/*
 * Editable settings row for money values. It uses the numeric keyboard, shows the suffix after the
 * value, and rejects input with more than two significant decimal places.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;

/**
 * Валютное поле ввода с проверкой на количество допустимых знаков после запятой
 */
public class CurrencySettingsItem extends EditableSettingsItem {

    public CurrencySettingsItem(String title, String description, String suffix, Consumer<String> onChange) {
        this(title, description, suffix, onChange, null);
    }

    public CurrencySettingsItem(String title, String description, String suffix, Consumer<String> onChange, InputValidator applyValidator) {
        super(title, description, onChange, applyValidator);
        setInputValidator(InputValidator.of((Predicate<String>) s -> check(s)));
        setKeyboardTask(ShowKeyboardTask.doubleTask());
        setSuffix(suffix);
    }

    private boolean check(String s) {
        // Trailing zeros are stripped before the scale test. So '12.50' has scale 1 and passes,
        // '1.234' has scale 3 and fails, and '100' becomes 1E+2 with scale -2 and passes.
        return BigDecimalConverter.fromString(s).stripTrailingZeros().scale() <= 2;
    }
}
