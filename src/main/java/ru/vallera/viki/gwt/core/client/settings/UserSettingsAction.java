package ru.vallera.viki.gwt.core.client.settings;

import java.util.List;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;

/**
 * Settings item of a user, with the icons of the user's roles.
 */
public class UserSettingsAction extends RunnableSettingsAction {

	private List<IconSkin> icons;

	public List<IconSkin> getIcons() {
		return icons;
	}

	public void setIcons(List<IconSkin> icons) {
		this.icons = icons;
	}
}
