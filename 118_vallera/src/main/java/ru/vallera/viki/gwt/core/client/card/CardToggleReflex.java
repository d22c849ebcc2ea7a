package ru.vallera.viki.gwt.core.client.card;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * setToggle returns this, but the inherited setters return void, so a chain can only end with
 * them.
 */
public class CardToggleReflex extends CardBaseTemplateReflex {

    private VikiClientProperty<Boolean> toggle;

    public VikiClientProperty<Boolean> getToggle() {
        return toggle;
    }

    public CardToggleReflex setToggle(VikiClientProperty<Boolean> toggle) {
        this.toggle = toggle;
        return this;
    }
}
