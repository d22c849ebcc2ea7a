/*
 * A checkbox whose clicks neither toggle it nor reach outside click handlers, leaving its value to
 * be changed only through the BooleanValueChanger contract.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.ui.MaterialCheckBox;

import ru.vallera.viki.gwt.client.BaseHandlerRegistrator;
import ru.vallera.viki.gwt.client.ui.BooleanValueChanger;

public class VikiCheckBox extends MaterialCheckBox implements BooleanValueChanger {

	/**
	 * Outside click handlers are accepted but never attached; the returned registration is not
	 * connected to this widget.
	 */
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return new BaseHandlerRegistrator();
	}

	VikiCheckBox() {
		addStyleName("viki-checkbox-switcher");
		// The super call is needed because the override above would discard this handler.
		super.addClickHandler(DomEvent::preventDefault);
	}
}
