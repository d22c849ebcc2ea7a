/*
 * Entity for the grouped document list: when its task is made, each group becomes a client group
 * through the entity's shadow, which registers every item as an action.
 */
package ru.vallera.viki.gwt.entities.acceptance;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentsTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;


/**
 * The list of documents, in groups.
 */
public class EgaisDocumentListEntity extends Entity<EgaisDocumentsTask, BaseShadow, Info> {

	private final List<EgaisDocumentListGroup> groups;

	public EgaisDocumentListEntity(List<EgaisDocumentListGroup> groups) {
		super(new Info());
		this.groups = groups;
	}

	@Override
	protected EgaisDocumentsTask generateTask(BaseShadow shadow) {
		// Group order is kept, and empty groups are sent as well.
		return new EgaisDocumentsTask().setGroups(groups.stream().map(g -> g.createClientGroup(shadow)).collect(Collectors.toList()));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	/**
	 * Returns the held list itself.
	 */
	public List<EgaisDocumentListGroup> getGroups() {
		return groups;
	}
}
