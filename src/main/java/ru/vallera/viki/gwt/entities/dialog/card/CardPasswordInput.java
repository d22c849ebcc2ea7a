/*
 * Password input masked with one bullet per character while hidden; its hide action toggles the
 * mask and redraws the text.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.card.CardInputReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.keyboard.Keyboard;

/**
 * Password input: shown masked; its show/hide button switches the mask.
 */
public class CardPasswordInput extends CardInput {

	private boolean hidden = true;

	public CardPasswordInput(String placeHolder, Keyboard keyboard) {
		super(placeHolder, keyboard);
		// E.g. "abc" shows as three bullets, and null shows as nothing.
		setDisplayMapper(value -> hidden ? StringUtils.repeat('•', StringUtils.length(value)) : value);
		hideAction.setOnAction(() -> {
			hidden = !hidden;
			// A null result is redrawn as an empty string.
			setDisplayString(StringUtils.defaultString(getResult()));
		});
	}

	@Override
	protected CardInputReflex createReflex(Shadow shadow) {
		CardInputReflex reflex = super.createReflex(shadow);
		// Tells the client to draw the show/hide button.
		reflex.setWithHide(true);
		return reflex;
	}
}
