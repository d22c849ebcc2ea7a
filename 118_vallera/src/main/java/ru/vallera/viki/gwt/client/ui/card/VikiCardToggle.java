/*
 * Builds a card whose body holds a switcher, optionally preceded by the reflex's button skin, and
 * binds the reflex's boolean toggle property to that switcher. registerHandlers reads the switcher
 * field that construct assigns, so it relies on construct having run first.
 */
package ru.vallera.viki.gwt.client.ui.card;

import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.components.VikiSwitcher;
import ru.vallera.viki.gwt.core.client.card.CardToggleReflex;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public class VikiCardToggle extends VikiCardBaseTemplate<CardToggleReflex> {

	private VikiSwitcher switcher;

	public VikiCardToggle(CardToggleReflex cardAction, int entityId) {
		super(cardAction, entityId);
	}

	@Override
	protected void construct(MaterialPanel body) {
		switcher = new VikiSwitcher();
		body.add(switcher);
		if (cardReflex.getButtonSkin() != null) {
			// Index 0 places the skin above the switcher added just before.
			body.insert(cardReflex.getButtonSkin().asWidget(), 0);
		}
	}

	@Override
	protected void registerHandlers() {
		VikiClientProperty<Boolean> action = cardReflex.getToggle();
		// Without a toggle property, nothing is registered and the switcher stays unbound.
		if (action != null) {
			PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, entityId, action.getActionId());
			PropertyRegistrator.registerValueProperty(switcher, action);
		}
	}

	@Override
	protected String getCardStyleName() {
		// Style name that marks this card as a toggle card.
		return "viki-card-toggle";
	}
}
