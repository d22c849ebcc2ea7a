/*
 * Turns a tree of CardReflex descriptions into card widgets, choosing a widget by runtime type and
 * recursing into groups. Each widget gets the "viki-card-item" class. The instance also remembers
 * the first input whose focused property was true. That field is kept across calls, so one
 * instance reports a single focused input over all cards it builds.
 */
package ru.vallera.viki.gwt.client.utils;

import com.google.gwt.user.client.ui.IsWidget;

import gwt.material.design.client.base.MaterialWidget;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.viki.gwt.client.ui.card.VikiCardBorderInput;
import ru.vallera.viki.gwt.client.ui.card.VikiCardButton;
import ru.vallera.viki.gwt.client.ui.card.VikiCardDropdown;
import ru.vallera.viki.gwt.client.ui.card.VikiCardGroup;
import ru.vallera.viki.gwt.client.ui.card.VikiCardInput;
import ru.vallera.viki.gwt.client.ui.card.VikiCardInputBase;
import ru.vallera.viki.gwt.client.ui.card.VikiCardRadioButton;
import ru.vallera.viki.gwt.client.ui.card.VikiCardRichText;
import ru.vallera.viki.gwt.client.ui.card.VikiCardToggle;
import ru.vallera.viki.gwt.core.client.card.CardBorderInputReflex;
import ru.vallera.viki.gwt.core.client.card.CardButtonReflex;
import ru.vallera.viki.gwt.core.client.card.CardDropdownReflex;
import ru.vallera.viki.gwt.core.client.card.CardGroupReflex;
import ru.vallera.viki.gwt.core.client.card.CardInputReflex;
import ru.vallera.viki.gwt.core.client.card.CardRadioButtonReflex;
import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.core.client.card.CardRichTextReflex;
import ru.vallera.viki.gwt.core.client.card.CardToggleReflex;

public class CardConstructor {


	/**
	 * Set at most once per instance; later inputs marked focused are ignored while this is
	 * non-null.
	 */
	private VikiCardInputBase focusedItem;

	/**
	 * entityId is passed to every widget type except rich text. An unknown reflex type yields
	 * null.
	 */
	public IsWidget createCard(CardReflex cardReflex, int entityId){
		MaterialWidget result = null;
		if(cardReflex instanceof CardGroupReflex){
			List<IsWidget> widgets = new ArrayList<>();
			// Children are built depth-first in item order before their group, so the first
			// focused input found follows that order. Example: items [A not focused, B focused, C
			// focused] make B the focused item.
			for(CardReflex reflex : ((CardGroupReflex) cardReflex).getItems()){
				widgets.add(createCard(reflex, entityId));
			}
			result = new VikiCardGroup((CardGroupReflex) cardReflex, widgets);
		}else if(cardReflex instanceof CardInputReflex){
			CardInputReflex inputReflex = (CardInputReflex) cardReflex;
			result = new VikiCardInput(inputReflex, entityId);
			// Plain and border inputs are the only types that can become the focused item.
			if(focusedItem == null && inputReflex.getFocusedProperty().getValue()){
				focusedItem = (VikiCardInput) result;
			}
		}else if(cardReflex instanceof CardBorderInputReflex){
			CardBorderInputReflex inputReflex = (CardBorderInputReflex) cardReflex;
			result = new VikiCardBorderInput(inputReflex, entityId);
			if(focusedItem == null && inputReflex.getFocusedProperty().getValue()){
				focusedItem = (VikiCardBorderInput) result;
			}
		}else if(cardReflex instanceof CardToggleReflex){
			CardToggleReflex inputReflex = (CardToggleReflex) cardReflex;
			result = new VikiCardToggle(inputReflex, entityId);
		}else if(cardReflex instanceof CardRadioButtonReflex){
			CardRadioButtonReflex inputReflex = (CardRadioButtonReflex) cardReflex;
			result = new VikiCardRadioButton(inputReflex, entityId);
		}else if(cardReflex instanceof CardDropdownReflex){
			result = new VikiCardDropdown((CardDropdownReflex) cardReflex, entityId);
		}else if(cardReflex instanceof CardRichTextReflex){
			result = new VikiCardRichText((CardRichTextReflex) cardReflex);
		}else if(cardReflex instanceof CardButtonReflex){
			result = new VikiCardButton((CardButtonReflex) cardReflex, entityId);
		}
		// A null result for an unknown type is returned without a style; inside a group it is
		// still added to the child list.
		if(result != null)
			result.addStyleName("viki-card-item");
		return result;
	}

	public VikiCardInputBase getFocusedItem() {
		return focusedItem;
	}
}
