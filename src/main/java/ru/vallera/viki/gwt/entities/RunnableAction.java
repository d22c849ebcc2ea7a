/*
 * Server action built around a runnable, with a new Info; its browser side is a bare BaseAction
 * with no data of its own.
 */
package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * Plain action that only runs its runnable.
 */
public class RunnableAction extends AbstractServerAction<Info, BaseAction<Info>> {

	public RunnableAction(Runnable onAction) {
		super(new Info(), onAction, false);
	}

	@Override
	public BaseAction<Info> createClientAction(Shadow shadow) {
		return new BaseAction<>();
	}
}
