package ru.vallera.viki.gwt.client.ui.card;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.core.client.card.CardInputReflex;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

/**
 * Карточка ввода с кнопкой скрытия значения
 */
public class VikiCardInput extends VikiCardInputBase<CardInputReflex> {

	public VikiCardInput(CardInputReflex cardAction, int entityId) {
		super(cardAction, entityId);
	}

	@Override
	protected String getCardStyleName() {
		return "viki-card-input";
	}

	@Override
	protected void stylize() {
		super.stylize();
		setStyleName("-with-hide", cardReflex.isWithHide());
	}

	@Override
	void baseConstruct() {
		// Super first: body and displayLabel must exist before the extra controls are appended.
		super.baseConstruct();

		MaterialButton btnHidePassword = new MaterialButton(ExtendedIconType.EYE.getChar(), ButtonType.FLAT, null);
		btnHidePassword.addStyleName("hide-password-button waves-effect waves-default");

		btnHidePassword.addClickHandler((e) -> {
			// The button text holds the state; each click swaps EYE and EYE_OFF, e.g. EYE becomes
			// EYE_OFF on the first click.
			if (btnHidePassword.getText().equals(ExtendedIconType.EYE.getChar())) {
				btnHidePassword.setText(ExtendedIconType.EYE_OFF.getChar());
			} else {
				btnHidePassword.setText(ExtendedIconType.EYE.getChar());
			}
			// The hide action is sent on every click, whichever icon is shown.
			PropertyRegistrator.fireEvent(entityId, (BaseAction) cardReflex.getHideAction());
		});
		body.add(btnHidePassword);
		// The chevron appears only for runnable inputs and always comes after the hide button.
		if (cardReflex.isRunnable()) {
			body.add(new MaterialPanel("viki-icon", "material-icons", "mdi", "mdi-chevron-right","viki-runnable-chevron"));
		}
	}
}
