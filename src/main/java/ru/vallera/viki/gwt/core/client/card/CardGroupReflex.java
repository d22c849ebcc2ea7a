/*
 * Carries a card group's header, extra style, child items and visibility property. Each setter
 * returns this, so a whole group can be built in one chained expression.
 */
package ru.vallera.viki.gwt.core.client.card;

import java.util.List;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Group of card items with a header.
 */
public class CardGroupReflex implements CardReflex {

	private String header;
	private String additionalStyle;
	/**
	 * Items are typed as CardReflex, so a group may hold other groups as well as single items.
	 */
	private List<CardReflex> items;
	/**
	 * Stays null until setVisible is called.
	 */
	private VikiClientProperty<Boolean> visible;

	public String getHeader() {
		return header;
	}

	public CardGroupReflex setHeader(String header) {
		this.header = header;
		return this;
	}

	public String getAdditionalStyle() {
		return additionalStyle;
	}

	public CardGroupReflex setAdditionalStyle(String additionalStyle) {
		this.additionalStyle = additionalStyle;
		return this;
	}

	public List<CardReflex> getItems() {
		return items;
	}

	public CardGroupReflex setItems(List<CardReflex> items) {
		this.items = items;
		return this;
	}

	public VikiClientProperty<Boolean> getVisible() {
		return visible;
	}

	public CardGroupReflex setVisible(VikiClientProperty<Boolean> visible) {
		this.visible = visible;
		return this;
	}
}
