/*
 * Removal task that carries its target in an EgaisScrollPositionInfo, the same info type that
 * EgaisScrollPositionTask uses.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.EgaisScrollPositionInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.EgaisDeletePositionEvent;

/**
 * Removes a position from the open document.
 */
public class EgaisDeletePositionTask extends Task<EgaisScrollPositionInfo> implements TaskWithGwtEvent {

	public EgaisDeletePositionTask() {
	}

	/**
	 * The info goes into the inherited info slot through setInfo, since this class has no field of
	 * its own.
	 */
	public EgaisDeletePositionTask(EgaisScrollPositionInfo info) {
		setInfo(info);
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new EgaisDeletePositionEvent(this);
	}
}
