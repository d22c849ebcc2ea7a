package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.dom.client.Document;

import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardButtonReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;

public class VikiCardButton extends VikiScrollWidget {
	public VikiCardButton(CardButtonReflex cardReflex, int entityId) {
		super(Document.get().createDivElement(), "viki-card-button");
		DialogAction action = cardReflex.getAction();
		VikiButton button = VikiButton.build(action);
		add(button);
		PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, entityId,action.getActionId());
		button.addStyleName("__button");
		// A button with no text shrinks to its natural width, capped at 72px, instead of taking
		// the flex share.
		if(GwtUtils.isEmpty(action.getInfo().getText())){
			setFlexBasis("initial");
			setMaxWidth("72px");
		}
		// Visibility is applied to both the wrapper and the button so neither keeps space when
		// hidden.
		PropertyRegistrator.registerProperty(action.getVisible(), visibility -> {
			setVisible(visibility);
			button.setVisible(visibility);
		});
	}

}
