/*
 * Page of the first start wizard about the personal account. The title and description go into its
 * info, and the connect action set beforehand is registered with the shadow when the task is first
 * built.
 */
package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dto.first_start.FirstStartKabinetPageInfo;
import ru.vallera.viki.gwt.core.client.tasks.first_start.FirstStartKabinetPageTask;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * First start page about the personal account (kabinet), with its connect button.
 */
public class FirstStartKabinetPageEntity extends Entity<FirstStartKabinetPageTask, BaseShadow, FirstStartKabinetPageInfo> {

	/**
	 * Must be set before getTask, which builds the task only once. A later set does not reach a
	 * task that is already built.
	 */
	private DialogServerAction connectAction;

	public FirstStartKabinetPageEntity(String title, String description) {
		super(new FirstStartKabinetPageInfo(title, description));
	}

	@Override
	protected FirstStartKabinetPageTask generateTask(BaseShadow shadow) {
		// Registered with the shadow, whose onAction receives the browser's clicks for this
		// entity.
		return new FirstStartKabinetPageTask().setConnectAction(shadow.registerAction(connectAction));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	/**
	 * Returns this, so it can be chained after the constructor.
	 */
	public FirstStartKabinetPageEntity setConnectAction(DialogServerAction connectAction) {
		this.connectAction = connectAction;
		return this;
	}
}
