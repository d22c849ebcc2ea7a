/*
 * Carries a MessageInfo from the server and turns into a ShowMessageEvent, which passes this same
 * task to the views that show the message.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.MessageInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMessageEvent;

/**
 * Shows a message with a header and a button.
 */
public class ShowMessageTask extends Task<MessageInfo> implements TaskWithGwtEvent {

	public ShowMessageTask() {
	}

	/**
	 * Info goes through the inherited setter; the no-argument constructor leaves it null.
	 */
	public ShowMessageTask(MessageInfo info) {
		setInfo(info);
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowMessageEvent(this);
	}
}
