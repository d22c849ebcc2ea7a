/*
 * Holds the checked-state property of a card radio button, filled through setRadioBtton and read
 * through getRadioButton.
 */
package ru.vallera.viki.gwt.core.client.card;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Card radio button: its checked state.
 */
public class CardRadioButtonReflex extends CardBaseTemplateReflex {

	/**
	 * Stays null until setRadioBtton is called.
	 */
	private VikiClientProperty<Boolean> radioButton;

	public VikiClientProperty<Boolean> getRadioButton() {
		return radioButton;
	}

	public void setRadioBtton(VikiClientProperty<Boolean> radioButton) {
		this.radioButton = radioButton;
	}
}
