/*
 * A task with no data, used only to be turned into a HideAllEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks.header;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;import ru.vallera.viki.gwt.core.client.tasks.gwtevents.HideAllEvent;

/**
 * Hides the dialogs, spinners and menus shown.
 */
public class HideAllTask extends Task<Info> implements TaskWithGwtEvent {

	public HideAllTask() {
	}

	/**
	 * Wraps this task in a new HideAllEvent on each call. Handlers get no fields from it, only the
	 * event itself.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new HideAllEvent(this);
	}
}
