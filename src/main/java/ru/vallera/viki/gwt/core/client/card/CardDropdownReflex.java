/*
 * Holds the option list of a card drop-down, stored and returned exactly as given.
 */
package ru.vallera.viki.gwt.core.client.card;

import java.util.List;

/**
 * Card drop-down list: its options.
 */
public class CardDropdownReflex extends CardBaseTemplateReflex {

	/**
	 * Stays null until setOptions is called.
	 */
	private List<CardDropdownOptionReflex> options;

	public List<CardDropdownOptionReflex> getOptions() {
		return options;
	}

	public void setOptions(List<CardDropdownOptionReflex> options) {
		this.options = options;
	}
}
