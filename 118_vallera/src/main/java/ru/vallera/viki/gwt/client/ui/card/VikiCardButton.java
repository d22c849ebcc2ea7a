/*
 * Wraps one dialog action as a card button inside a div that can raise scroll events. The button
 * is built from the action, and the wrapper is bound by entity id and action id.
 */
package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.dom.client.Document;

import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardButtonReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

/**
 * Кнопка
 */
public class VikiCardButton extends VikiScrollWidget {

    public VikiCardButton(CardButtonReflex cardReflex, int entityId) {
        super(Document.get().createDivElement(), "viki-card-button");
        DialogAction action = cardReflex.getAction();
        VikiButton button = VikiButton.build(action);
        add(button);
        // The wrapper, not the button, is registered as the scroll-handler source for this action.
        PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, entityId, action.getActionId());
        button.addStyleName("__button");
        // With empty action text the button is icon-only, so it stops growing to fill space and is
        // capped at 72px wide.
        if (GwtUtils.isEmpty(((DialogActionInfo) action.getInfo()).getText())) {
            setFlexBasis("initial");
            setMaxWidth("72px");
        }
        // The wrapper and the button both follow the action's visibility, so a hidden button
        // leaves no empty wrapper.
        PropertyRegistrator.registerProperty(action.getVisible(), property -> {
            Boolean visible = property;
            setVisible(visible);
            button.setVisible(visible);
        });
    }

}
