package ru.vallera.viki.gwt.core.client.settings;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;

/**
 * Settings item that runs an action when clicked.
 */
public class RunnableSettingsAction extends BaseSettingsAction {

	private BaseAction handler;

	public BaseAction getHandler() {
		return handler;
	}

	public void setHandler(BaseAction handler) {
		this.handler = handler;
	}
}
