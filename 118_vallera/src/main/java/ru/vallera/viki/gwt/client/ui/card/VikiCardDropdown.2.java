package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.event.dom.client.HasClickHandlers;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialIcon;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.components.VikiDropDown;
import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.core.client.card.CardDropdownOptionReflex;
import ru.vallera.viki.gwt.core.client.card.CardDropdownReflex;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

public class VikiCardDropdown extends VikiCardBaseTemplate<CardDropdownReflex> {

	private MaterialIcon icon;

	public VikiCardDropdown(CardDropdownReflex cardAction, int entityId) {
		super(cardAction, entityId);
	}

	@Override
	protected void construct(MaterialPanel body) {
		// Assigned during the base constructor; stylize relies on it being set already.
		icon = new MaterialIcon();
		icon.setIconType(IconType.ARROW_DROP_DOWN);
		// The dropdown is anchored to the card body element and constrained to its width.
		VikiDropDown dropDown = new VikiDropDown(body.getElement());
		dropDown.setConstrainWidth(true);
		// Options keep their given order. Each one is disabled per its own flag, and a click fires
		// its action for this entity.
		for (CardDropdownOptionReflex optionReflex : cardReflex.getOptions()) {
			MaterialPanel item = new VikiPanel();
			item.addStyleName("__container");
			MaterialLink link = new MaterialLink(optionReflex.getName());
			link.addStyleName("__option");
			item.add(link);
			MaterialLabel description = new MaterialLabel(optionReflex.getDescription());
			description.addStyleName("__description");
			item.add(description);
			item.setEnabled(optionReflex.isEnabled());
			PropertyRegistrator.registerHandler((HasClickHandlers) item, (BaseAction) optionReflex.getAction(), entityId);
			dropDown.add(item);
		}
		body.add(dropDown);
		// Added after the dropdown, so the arrow icon is the last child of the body.
		body.add(icon);
	}

	@Override
	protected void stylize() {
		icon.addStyleName("__icon");
	}

	@Override
	protected String getCardStyleName() {
		return "viki-card-dropdown";
	}
}
