package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * A task the browser turns into a GWT event for the views.
 */
public interface TaskWithGwtEvent extends Event {
	@Override
	GwtEvent createGwtEvent();
}
