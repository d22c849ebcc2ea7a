package ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom;

import com.google.gwt.event.dom.client.DomEvent;

/**
 * A tap on a widget inside a scrolled panel: fired instead of a click, so that a finger which
 * scrolled the panel runs no action.
 */
public class VikiScrollEvent extends DomEvent<VikiScrollHandler> {

	public static final Type<VikiScrollHandler> TYPE = new Type<>("vikiscroll", new VikiScrollEvent());

	@Override
	public Type<VikiScrollHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(VikiScrollHandler handler) {
		handler.onVikiScroll(this);
	}
}
