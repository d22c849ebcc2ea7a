package ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom;

import com.google.gwt.event.shared.EventHandler;

/**
 * Handler of a tap on a widget inside a scrolled panel (a tap, not the end of a scroll).
 */
public interface VikiScrollHandler extends EventHandler {

	void onVikiScroll(VikiScrollEvent event);
}
