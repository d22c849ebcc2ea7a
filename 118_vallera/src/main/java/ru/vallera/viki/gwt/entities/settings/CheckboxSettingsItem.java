/*
 * A toggle row shown as a checkbox: it only changes the reported type to CHECKBOX and carries an
 * optional string id, which the three-argument constructor leaves null.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dto.BooleanSettingsType;

public class CheckboxSettingsItem extends ToggleSettingsItem {

    private final String id;

    public CheckboxSettingsItem(String title, Consumer<Boolean> onChange, boolean value) {
        this(title, null, onChange, value);
    }

    public CheckboxSettingsItem(String title, String id, Consumer<Boolean> onChange, boolean value) {
        super(title, onChange, value);
        this.id = id;
    }

    @Override
    protected BooleanSettingsType getType() {
        return BooleanSettingsType.CHECKBOX;
    }

    public String getId() {
        return id;
    }
}
