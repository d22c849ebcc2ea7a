package ru.vallera.viki.gwt.client.ui.card;

import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.components.VikiSwitcher;
import ru.vallera.viki.gwt.core.client.card.CardToggleReflex;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

/**
 * Card whose body holds a switcher bound to the reflex toggle property.
 */
public class VikiCardToggle extends VikiCardBaseTemplate<CardToggleReflex> {
    private VikiSwitcher switcher;

    public VikiCardToggle(CardToggleReflex cardAction, int entityId) {
        super(cardAction, entityId);
    }

    @Override
    protected void construct(MaterialPanel body) {
        switcher = new VikiSwitcher();
        body.add(switcher);
        // The skin widget goes in at index 0, ahead of the switcher.
        if (cardReflex.getButtonSkin() != null) body.insert(cardReflex.getButtonSkin().asWidget(), 0);
    }

    @Override
    protected void registerHandlers() {
        VikiClientProperty<Boolean> action = cardReflex.getToggle();
        // Without a toggle property the switcher gets neither a handler nor a value binding.
        if (action != null) {
            // The handler is keyed by this card's entity id and the toggle's action id.
            PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, entityId, action.getActionId());
            PropertyRegistrator.registerValueProperty(switcher, action);
        }
    }

    @Override
    protected String getCardStyleName() {
        return "viki-card-toggle";
    }
}
