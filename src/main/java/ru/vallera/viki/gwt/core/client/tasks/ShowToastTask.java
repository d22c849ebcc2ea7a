/*
 * Carries the TextInfo of a toast and turns into a ShowToastEvent that hands this same task to the
 * views.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowToastEvent;

/**
 * Shows a short message that goes away by itself.
 */
public class ShowToastTask extends Task<TextInfo> implements TaskWithGwtEvent {

	public ShowToastTask() {
	}

	/**
	 * Stores info via the inherited setter.
	 */
	public ShowToastTask(TextInfo info) {
		setInfo(info);
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowToastEvent(this);
	}
}
