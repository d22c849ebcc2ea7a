/*
 * Entity for the grouped contact list; it reuses the document-list groups, so each contact is an
 * EgaisDocumentItem registered as an action when the task is made.
 */
package ru.vallera.viki.gwt.entities.acceptance.edo;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.EdoContactsTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListGroup;

/**
 * The list of EDO contacts, in groups.
 */
public class EdoContactListEntity extends Entity<EdoContactsTask, BaseShadow, Info> {

	private final List<EgaisDocumentListGroup> groups;

	public EdoContactListEntity(List<EgaisDocumentListGroup> groups) {
		super(new Info());
		this.groups = groups;
	}

	@Override
	protected EdoContactsTask generateTask(BaseShadow shadow) {
		// Group order is kept; each call of generateTask registers every item again under new ids.
		return new EdoContactsTask().setGroups(groups.stream().map(g -> g.createClientGroup(shadow)).collect(Collectors.toList()));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	public List<EgaisDocumentListGroup> getGroups() {
		// Returns the held list itself.
		return groups;
	}
}
