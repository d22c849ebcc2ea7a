package ru.vallera.viki.gwt.core.client.settings;

import java.util.List;

/**
 * Group of settings items with a caption (the title).
 */
public class SettingsGroupAction extends BaseSettingsAction {

	private List<BaseSettingsAction> actions;

	public List<BaseSettingsAction> getActions() {
		return actions;
	}

	public void setActions(List<BaseSettingsAction> actions) {
		this.actions = actions;
	}
}
