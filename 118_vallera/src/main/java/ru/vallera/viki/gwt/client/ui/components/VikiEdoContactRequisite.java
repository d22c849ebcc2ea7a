/*
 * One title/value row of a contact card, styled as viki-edo-contact-requisite.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.Display;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.utils.GwtUtils;

class VikiEdoContactRequisite extends MaterialPanel {

	VikiEdoContactRequisite(String title, String value) {
		MaterialLabel titleLabel = new MaterialLabel(title);
		MaterialLabel valueLabel = new MaterialLabel(value);
		add(titleLabel);
		add(valueLabel);
		setStyleName("viki-edo-contact-requisite");
		titleLabel.setStyleName("__title");
		valueLabel.setStyleName("__value");
		// A row with a null or empty value is hidden entirely.
		if (value == null || value.isEmpty()) {
			setDisplay(Display.NONE);
		}
		// An empty title hides only the title label, so the value still shows on its own.
		if (GwtUtils.isEmpty(title)) {
			titleLabel.setDisplay(Display.NONE);
		}
	}
}
