/*
 * Text-input card that adds an eye button and, for runnable cards, a chevron. The eye button flips
 * its own icon and fires the hide action for the entity; the -with-hide modifier is read once at
 * construction.
 */
package ru.vallera.viki.gwt.client.ui.card;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.core.client.card.CardInputReflex;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

/**
 * Widget для рисования карт с вводом строки.
 */
public class VikiCardInput extends VikiCardInputBase<CardInputReflex> {

    public VikiCardInput(CardInputReflex cardAction, int entityId) {
        super(cardAction, entityId);
    }

    @Override
    protected String getCardStyleName() {
        return "viki-card-input";
    }

    @Override
    protected void stylize() {
        super.stylize();
        // isWithHide is read once here and is not bound as a property, so later changes to it do
        // not update the modifier.
        setStyleName("-with-hide", cardReflex.isWithHide());
    }

    @Override
    void baseConstruct() {
        // The base build creates body and its labels first, so the button and chevron are appended
        // after displayLabel and anything added by construct.
        super.baseConstruct();
        // кнопка показа-скрытия пароля
        MaterialButton btnHidePassword = new MaterialButton(ExtendedIconType.EYE.getChar(), ButtonType.FLAT, null);
        btnHidePassword.addStyleName("hide-password-button waves-effect waves-default");
        btnHidePassword.addClickHandler(event -> {
            // The icon text is the only toggle state: the eye icon switches to eye-off and back on
            // each click.
            if (btnHidePassword.getText().equals(ExtendedIconType.EYE.getChar())) {
                btnHidePassword.setText(ExtendedIconType.EYE_OFF.getChar());
            } else {
                btnHidePassword.setText(ExtendedIconType.EYE.getChar());
            }
            // The hide action fires on every click, in both directions.
            PropertyRegistrator.fireEvent(entityId, (BaseAction) cardReflex.getHideAction());
        });
        body.add(btnHidePassword);
        // The chevron is purely visual; it gets no click handler.
        if (cardReflex.isRunnable()) {
            body.add(new MaterialPanel("viki-icon", "material-icons", "mdi", "mdi-chevron-right", "viki-runnable-chevron"));
        }
    }
}
