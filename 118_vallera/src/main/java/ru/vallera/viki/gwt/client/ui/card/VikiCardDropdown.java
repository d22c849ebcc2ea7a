/*
 * Card whose body opens a dropdown of options, each option bound to its own action. The option
 * list is read once, while the base constructor runs, so later changes to the options are not
 * reflected.
 */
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

/**
 * Выпадающий список.
 */
public class VikiCardDropdown extends VikiCardBaseTemplate<CardDropdownReflex> {

    private MaterialIcon icon;

    public VikiCardDropdown(CardDropdownReflex cardReflex, int entityId) {
        super(cardReflex, entityId);
    }

    /**
     * Runs inside the base constructor, after displayLabel is in body, so body ends up holding
     * displayLabel, the dropdown and the arrow icon, in that order; icon must exist before stylize
     * runs.
     */
    @Override
    protected void construct(MaterialPanel body) {
        icon = new MaterialIcon();
        icon.setIconType(IconType.ARROW_DROP_DOWN);
        // The dropdown is built with the body's element, and setConstrainWidth(true) is turned on
        // for it.
        VikiDropDown dropDown = new VikiDropDown(body.getElement());
        dropDown.setConstrainWidth(true);
        // Each option becomes a panel with a link carrying its name and a label carrying its
        // description; the option's enabled flag applies to the whole panel.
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
            // A click on the option panel fires the option's action for this card's entity id.
            PropertyRegistrator.registerHandler((HasClickHandlers) item, (BaseAction) optionReflex.getAction(), entityId);
            dropDown.add(item);
        }

        body.add(dropDown);
        body.add(icon);
    }

    @Override
    protected void stylize() {
        // Runs after construct, so icon is already set here.
        icon.addStyleName("__icon");
    }

    @Override
    protected String getCardStyleName() {
        return "viki-card-dropdown";
    }

}
