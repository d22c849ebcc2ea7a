package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowWaybillHintEvent;

/**
 * Shows a hint on the documents screen (e.g. when it has no documents).
 */
public class ShowWaybillHintTask extends Task<TextInfo> implements TaskWithGwtEvent {

	public ShowWaybillHintTask() {
	}

	public ShowWaybillHintTask(String message) {
		setInfo(new TextInfo(message));
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowWaybillHintEvent(this);
	}
}
