/*
 * Groups of the EDO contacts list, built like EgaisDocumentsTask on the same group type but
 * dispatched as an EdoContactsEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentGroup;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.EdoContactsEvent;

/**
 * The groups of the list of EDO contacts.
 */
public class EdoContactsTask extends Task<Info> implements TaskWithGwtEvent {

	private List<EgaisDocumentGroup> groups;

	public List<EgaisDocumentGroup> getGroups() {
		return groups;
	}

	/**
	 * The setter returns this, so a task can be created, filled and dispatched in one expression.
	 * It keeps the list itself, not a copy.
	 */
	public EdoContactsTask setGroups(List<EgaisDocumentGroup> groups) {
		this.groups = groups;
		return this;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new EdoContactsEvent(this);
	}
}
