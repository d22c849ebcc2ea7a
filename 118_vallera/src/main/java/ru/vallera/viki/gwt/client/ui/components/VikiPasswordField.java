/*
 * Adds an eye button to the input field. Each click swaps the button's icon between two glyphs and
 * fires the task's hide action through PropertyRegistrator. The button is added to the field on
 * the first onChange that finds it unattached.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.ui.MaterialButton;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.ShowInputDialogTask;

/**
 * Поле ввода пароля
 * Автоматически вставляет кнопку "Скрыть/Показать" пароль
 */
public class VikiPasswordField extends VikiInputField {
    private final MaterialButton btnHidePassword;

    public VikiPasswordField(VikiClientProperty<String> property,
                             String placeHolder,
                             ShowInputDialogTask inputTask) {
        super(property, placeHolder);
        addStyleName("-with-hide");

        // The button starts with the EYE glyph, and the click handler reads this text back as its
        // only record of which glyph is showing.
        btnHidePassword = new MaterialButton(ExtendedIconType.EYE.getChar(), ButtonType.FLAT, null);
        btnHidePassword.addStyleName("hide-password-button waves-effect waves-default");
        btnHidePassword.addClickHandler(event -> {
            if (btnHidePassword.getText().equals(ExtendedIconType.EYE.getChar())) {
                btnHidePassword.setText(ExtendedIconType.EYE_OFF.getChar());
            } else {
                btnHidePassword.setText(ExtendedIconType.EYE.getChar());
            }
            // Fires on every click, whichever glyph was just set, using the entity id and hide
            // action of the task passed in.
            PropertyRegistrator.fireEvent(inputTask.getEntityId(), inputTask.getHideAction());
        });
        setText("");
    }

    @Override
    public void onChange(String newValue) {
        super.onChange(newValue);
        // The null check covers an onChange that arrives before the constructor assigns the
        // button. The isAttached check stops the button from being added again.
        if (btnHidePassword != null && !btnHidePassword.isAttached()) {
            add(btnHidePassword);
        }
    }
}
