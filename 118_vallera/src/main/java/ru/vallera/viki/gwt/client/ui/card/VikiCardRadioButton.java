/*
 * Card with a radio button in its body. The button's value is bound to the reflex's radio-button
 * property, and the card raises scroll events for that property's action id.
 */
package ru.vallera.viki.gwt.client.ui.card;

import gwt.material.design.client.constants.RadioButtonType;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.components.VikiRadioButton;
import ru.vallera.viki.gwt.core.client.card.CardRadioButtonReflex;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

/**
 * Радио-кнопка
 */
public class VikiCardRadioButton extends VikiCardBaseTemplate<CardRadioButtonReflex> {

    private VikiRadioButton radioButton;

    public VikiCardRadioButton(CardRadioButtonReflex cardAction, int entityId) {
        super(cardAction, entityId);
    }

    /**
     * Runs in the base build phase, before registerHandlers, so radioButton is already set when it
     * is bound below.
     */
    @Override
    protected void construct(MaterialPanel body) {
        radioButton = new VikiRadioButton();
        radioButton.setType(RadioButtonType.GAP);
        body.add(radioButton);
    }

    @Override
    protected void registerHandlers() {
        VikiClientProperty<Boolean> action = cardReflex.getRadioButton();
        // Without a radio-button property, the card gets no action handler, and the button's value
        // stays unbound.
        if (action != null) {
            PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, entityId, action.getActionId());
            PropertyRegistrator.registerValueProperty(radioButton, action);
        }
    }

    @Override
    protected String getCardStyleName() {
        return "viki-card-radio-button";
    }
    
}
