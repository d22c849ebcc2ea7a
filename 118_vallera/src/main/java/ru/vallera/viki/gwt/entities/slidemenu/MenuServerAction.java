/*
 * Server side of a slide-menu item: name, icon skin, selection flag and forbidden text are held as
 * properties that the client action links through the shadow. The info's hasAction flag follows
 * whether an on-action runnable is present, both when constructed and in setOnAction. Visible and
 * enabled live in the parent's properties and are changed through chaining setters.
 */
package ru.vallera.viki.gwt.entities.slidemenu;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.header.MenuInfo;
import ru.vallera.viki.gwt.core.client.menu.MenuAction;
import ru.vallera.viki.gwt.entities.AbstractServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

/**
 * Ентити пункта меню.
 */
public class MenuServerAction extends AbstractServerAction<MenuInfo, MenuAction> {
	// -------------------- ПОЛЯ --------------------
	/**Признак выделения пункта меню.*/
	private VikiProperty<Boolean> selected = VikiBooleanProperty.of(false);
	/**
	 * Текст, выводимый во всплывающем сообщении при отсутствии доступа к пункту меню
	 */
	private VikiProperty<String> forbiddenText = VikiStringProperty.empty();
	/**
	 * Текст меню
	 */
	private VikiProperty<String> name;
	/**
	 * Скин иконки меню
	 */
	private VikiProperty<IconSkin> iconSkin;

	// -------------------- КОНСТРУКТОРЫ --------------------
	public MenuServerAction(MenuInfo info, Runnable onAction, boolean interrupt) {
		// hasAction is set on info before it reaches the parent, so a null runnable yields false
		// and any runnable yields true.
		super(info.setHasAction(onAction != null), onAction, interrupt);
		setVisible(info.isVisible());
		name = new VikiStringProperty(info.getName());
		iconSkin = new VikiProperty<>(info.getIconSkin());
		setEnabledInner(info.isEnabled());
	}

	public MenuServerAction(String caption, Runnable onAction) {
		// Wraps the caption in a new MenuInfo and does not interrupt.
		this(new MenuInfo().setName(caption), onAction, false);
	}

	public MenuServerAction(MenuInfo info, Runnable onAction) {
		this(info, onAction, false);
	}

	public MenuServerAction() {
		// With no info, name and iconSkin stay unassigned, so setName and setIconSkin need one of
		// the other constructors.
		super(null, null, false);
	}

	// -------------------- МЕТОДЫ --------------------

	@Override
	public void setOnAction(Runnable onAction){
		super.setOnAction(onAction);
		// Keeps the hasAction flag of the info matching the runnable just set.
		getInfo().setHasAction(onAction != null);
	}

	/**
	 * Возвращает текст, выводимый во всплывающем сообщении при отсутствии доступа к пункту меню.
	 */
	public VikiProperty<String> getForbiddenText() {
		return forbiddenText;
	}

	public MenuServerAction setVisible(boolean visible) {
		visibleProperty().set(visible);
		return this;
	}

	public MenuServerAction setEnabled(boolean enabled) {
		enabledProperty().set(enabled);
		return this;
	}

	public MenuServerAction setForbiddenText(String forbiddenText) {
		this.forbiddenText.set(forbiddenText);
		return this;
	}

	/**
	 * Возвращает признак выделения пункта меню.
	 */
	public VikiProperty<Boolean> getSelected() {
		return selected;
	}

	@Override
	public MenuAction createClientAction(Shadow shadow) {
		// With no shadow or no info, a bare MenuAction is returned with no properties linked.
		if (shadow == null || getInfo() == null) {
			return new MenuAction();
		} else {
			// Each property is registered with the shadow, so the client action refers to the same
			// values that setters here change later.
			return new MenuAction().setForbiddenText(shadow.registerClientProperty(getForbiddenText()))
					.setSelected(shadow.registerClientProperty(getSelected()))
					.setName(shadow.registerClientProperty(name))
					.setIconSkin(shadow.registerClientProperty(iconSkin));
		}
	}

	public MenuServerAction setName(String name) {
		this.name.set(name);
		return this;
	}

	public void setIconSkin(IconSkin iconSkin) {
		this.iconSkin.set(iconSkin);
	}
}
