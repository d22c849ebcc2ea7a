/*
 * Stateless task: it holds no fields and leaves its info unset, so only the HideKeyboardEvent it
 * produces matters.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.HideKeyboardEvent;

/**
 * Hides the on-screen keyboard.
 */
public class HideKeyboardTask extends Task<Info> implements TaskWithGwtEvent {

	public HideKeyboardTask() {
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new HideKeyboardEvent(this);
	}
}
