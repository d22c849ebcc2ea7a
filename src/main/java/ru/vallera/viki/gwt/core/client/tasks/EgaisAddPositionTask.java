/*
 * Task to insert a position into the open document. The position is set only through the
 * constructor. The anchor id is set afterwards with the chained setIdAfter.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.EgaisAddPositionEvent;

/**
 * Adds a position to the open document after the position with the given identity.
 */
public class EgaisAddPositionTask extends Task<Info> implements TaskWithGwtEvent {

	private EgaisDocumentPositionAction position;
	/**
	 * This stays null until setIdAfter is called. Both constructors leave it unset.
	 */
	private String idAfter;

	public EgaisAddPositionTask() {
	}

	public EgaisAddPositionTask(EgaisDocumentPositionAction position) {
		this.position = position;
	}

	public EgaisDocumentPositionAction getPosition() {
		return position;
	}

	public String getIdAfter() {
		return idAfter;
	}

	/**
	 * This returns this, so it chains as in new EgaisAddPositionTask(position).setIdAfter(id).
	 */
	public EgaisAddPositionTask setIdAfter(String idAfter) {
		this.idAfter = idAfter;
		return this;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new EgaisAddPositionEvent(this);
	}
}
