/*
 * A boolean settings item that shows its value with a gap-style radio button on the left.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.RadioButtonType;

import ru.vallera.viki.gwt.client.ui.BooleanValueChanger;
import ru.vallera.viki.gwt.client.ui.VikiBooleanSettingsItem;
import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;

public class VikiRadioButtonSettingsItem extends VikiBooleanSettingsItem {
    private VikiRadioButton radioButton;

    public VikiRadioButtonSettingsItem(BooleanSettingsAction booleanSettings) {
        super(booleanSettings);
        // radioButton is never assigned in this constructor and relies on getRegistrator having
        // run first. Because the field has no initializer, a value assigned during the super
        // constructor is kept.
        radioButton.setType(RadioButtonType.GAP);
        addToLeft(radioButton);
        addStyleName("viki-settings-radio-item");
    }

    @Override
    protected BooleanValueChanger getRegistrator() {
        // Created lazily, so every call returns the same instance.
        if (radioButton == null) {
            radioButton = new VikiRadioButton();
        }
        return radioButton;
    }
}
