/*
 * Numeric settings row limited to the range min..max. The accumulator gets one numeric bucket for
 * that range and the change handler itself as its save callback. The apply validator is a
 * non-empty range check from longNonEmptyRangeValidator, and the integer keyboard is used.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.Collections;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.BucketAccumulator;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketNumeric;
import ru.cynelin.utils.validators.Validators;

public class MinMaxNumberSettingsItem extends DigitsSettingsItem {
    public MinMaxNumberSettingsItem(String title, String description, int min, int max, Consumer<String> onChange) {
        super(title, description, onChange, new BucketAccumulator(null, onChange, Collections.singletonList(new BucketNumeric(min, max))),
                Validators.longNonEmptyRangeValidator(min, max));
        setKeyboardTask(ShowKeyboardTask.integerTask());
    }

    public MinMaxNumberSettingsItem setDialogAdditionalStyle(String dialogAdditionalStyle) {
        // Writes the inherited field that the edit dialog copies into its dialog info.
        this.dialogAdditionalStyle = dialogAdditionalStyle;
        return this;
    }

    @Override
    public MinMaxNumberSettingsItem setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }
}
