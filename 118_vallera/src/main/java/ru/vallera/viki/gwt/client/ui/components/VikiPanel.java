/*
 * Material panel that can stand as a scroll widget and carries mouse, click and touch handlers.
 * activateScrollBehavior does nothing here, and addVikiScrollHandler registers the handler as a
 * DOM handler for VikiScrollEvent, returning the registration that removes it.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.event.dom.client.HasAllMouseHandlers;
import com.google.gwt.event.dom.client.HasAllTouchHandlers;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.IsVikiScrollWidget;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollHandler;

public class VikiPanel extends MaterialPanel implements IsVikiScrollWidget, HasAllMouseHandlers, HasClickHandlers, HasAllTouchHandlers {
	public VikiPanel() {
	}
	
	public VikiPanel(String... initialClass) {
		super(initialClass);
	}
	
	@Override
	public void activateScrollBehavior() {
	}
	
	public HandlerRegistration addVikiScrollHandler(VikiScrollHandler handler) {
		return addDomHandler(handler, VikiScrollEvent.TYPE);
	}
}
