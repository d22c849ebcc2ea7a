/*
 * Card text input drawn as a bordered box, whose client copy is given the focused property
 * registered with the shadow.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardBorderInputReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.keyboard.Keyboard;

/**
 * Text input drawn as a bordered text box.
 */
public class CardBorderInput extends CardInputBase<CardBorderInputReflex, CardBorderInput> {

	public CardBorderInput(String placeHolder, Keyboard keyboard) {
		super(placeHolder, keyboard);
	}

	public CardBorderInput(String placeHolder) {
		super(placeHolder);
	}

	@Override
	protected CardBorderInputReflex createReflex(Shadow shadow) {
		CardBorderInputReflex reflex = new CardBorderInputReflex();
		// Registration gives the property an id, so browser changes come back through the shadow
		// and server changes reach the browser.
		reflex.setFocusedProperty(shadow.registerClientProperty(focused));
		return reflex;
	}
}
