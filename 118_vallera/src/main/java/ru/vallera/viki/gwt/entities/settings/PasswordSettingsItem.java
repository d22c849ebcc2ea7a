/*
 * Editable row for secret text. The description only ever shows bullets matching the value's
 * length, and the dialog opens empty on the English keyboard. One password accumulator is reused
 * across dialogs, with a hide action that toggles whether the typed text is masked.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.PasswordAccumulator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class PasswordSettingsItem extends EditableSettingsItem {

    private final KeyboardAccumulator accumulator = new PasswordAccumulator(null, this::onSave);

    public PasswordSettingsItem(String title, String description, Consumer<String> onChange) {
        super(title, onChange);
        if (StringUtils.isNotBlank(description)) {
            setDescription(description);
        }
    }

    public PasswordSettingsItem(String title, String description, Consumer<String> onChange, Predicate<String> validator) {
        super(title, onChange, validator);
        if (StringUtils.isNotBlank(description)) {
            setDescription(description);
        }
    }

    @Override
    protected ShowKeyboardTask getKeyboardTask() {
        return ShowKeyboardTask.stringTask(KeyboardLayout.ENG);
    }

    @Override
    protected BaseAccumulator getAccumulator() {
        // The same accumulator serves every dialog, so its input string is cleared before each
        // one.
        return accumulator.resetInputString();
    }

    @Override
    protected DialogServerAction getHideAction() {
        return new DialogServerAction(new DialogActionInfo(), () -> {
            accumulator.switchHidden();
            // refresh follows the toggle so the shown text is updated to the new mode.
            accumulator.refresh();
        }, false);
    }

    @Override
    protected String getInitText() {
        return "";
    }

    @Override
    public PasswordSettingsItem setDescription(String newValue) {
        // Every path that sets the description, including onSave, stores only the masked form:
        // '1234' becomes '••••' and null becomes empty. The change handler still receives the raw
        // value.
        super.setDescription(StringUtils.repeat('•', StringUtils.length(newValue)));
        return this;
    }
}
