/*
 * Entity for one contact: its info goes to the base entity, and when the task is made each footer
 * button is registered with the shadow and sent as a client action.
 */
package ru.vallera.viki.gwt.entities.acceptance.edo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.EdoContactInfo;
import ru.vallera.viki.gwt.core.client.tasks.EdoContactTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * An EDO contact shown on the documents screen, with its footer buttons.
 */
public class EdoContactEntity extends Entity<EdoContactTask, BaseShadow, EdoContactInfo> {

	/**
	 * Empty until setFooterActions, so a task can be made without buttons.
	 */
	private List<DialogServerAction> footerActions = Collections.emptyList();

	public EdoContactEntity(EdoContactInfo info) {
		super(info);
	}

	@Override
	protected EdoContactTask generateTask(BaseShadow shadow) {
		return new EdoContactTask().setFooterActions(footerActions.stream().map(shadow::registerAction).collect(Collectors.toList()));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	public EdoContactEntity setFooterActions(List<DialogServerAction> footerActions) {
		// Keeps the list itself; set it before the task is made for the buttons to appear.
		this.footerActions = footerActions;
		return this;
	}
}
