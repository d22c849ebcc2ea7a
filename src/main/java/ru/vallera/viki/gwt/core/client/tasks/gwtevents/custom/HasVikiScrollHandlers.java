package ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;

/**
 * A widget that fires VikiScrollEvent; its action runs only while it is enabled.
 */
public interface HasVikiScrollHandlers extends HasHandlers {

	HandlerRegistration addVikiScrollHandler(VikiScrollHandler handler);

	boolean isEnabled();
}
