/*
 * Extends the base card settings with a reactive toggle value and an optional icon skin.
 */
package ru.vallera.viki.gwt.core.client.card;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

public class CardToggleReflex extends CardBaseTemplateReflex {

    private VikiClientProperty<Boolean> toggle;
    /**
     * Icon drawn before the toggle (null: none).
     */
    private IconSkin buttonSkin;

    public IconSkin getButtonSkin() {
        return buttonSkin;
    }

    public VikiClientProperty<Boolean> getToggle() {
        return toggle;
    }

    /**
     * Returns this, typed as the subclass, so the call can start a chain, while the inherited
     * setters return nothing.
     */
    public CardToggleReflex setToggle(VikiClientProperty<Boolean> toggle) {
        this.toggle = toggle;
        return this;
    }
}
