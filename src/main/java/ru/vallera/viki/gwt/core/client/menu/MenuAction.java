/*
 * Menu item model whose name, icon, selection state and unavailable-item text are each held as a
 * VikiClientProperty. Each value therefore carries the entity and property ids that address it,
 * together with its current value. The setters return this, so an item can be built in one chained
 * expression.
 */
package ru.vallera.viki.gwt.core.client.menu;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.header.MenuInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Item of a menu: its name and icon, whether it is selected, and the text shown when it may not be
 * used.
 */
public class MenuAction extends BaseAction<MenuInfo> {

	/**
	 * Storing properties rather than plain values lets a later value event reach this field,
	 * matched by its entity and property ids.
	 */
	private VikiClientProperty<String> name;
	private VikiClientProperty<IconSkin> iconSkin;
	private VikiClientProperty<Boolean> selected;
	private VikiClientProperty<String> forbiddenText;

	public VikiClientProperty<String> getName() {
		return name;
	}

	/**
	 * The setter keeps the given property object itself, not a copy, and returns this for
	 * chaining.
	 */
	public MenuAction setName(VikiClientProperty<String> name) {
		this.name = name;
		return this;
	}

	public VikiClientProperty<IconSkin> getIconSkin() {
		return iconSkin;
	}

	public MenuAction setIconSkin(VikiClientProperty<IconSkin> iconSkin) {
		this.iconSkin = iconSkin;
		return this;
	}

	public VikiClientProperty<Boolean> getSelected() {
		return selected;
	}

	public MenuAction setSelected(VikiClientProperty<Boolean> selected) {
		this.selected = selected;
		return this;
	}

	public VikiClientProperty<String> getForbiddenText() {
		return forbiddenText;
	}

	public MenuAction setForbiddenText(VikiClientProperty<String> forbiddenText) {
		this.forbiddenText = forbiddenText;
		return this;
	}
}
