package ru.vallera.viki.gwt.core.client.tasks.header;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.menu.MenuAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.MainMenuEvent;

/**
 * Shows a menu (the main menu, or the kebab menu of the header): its items and the user name.
 */
public class MainMenuTask extends Task<Info> implements TaskWithGwtEvent {

	private List<MenuAction> actions;
	private VikiClientProperty<String> userName;
	/**
	 * The header's kebab menu: the browser keeps it and shows it on the kebab button.
	 */
	private boolean kebab;

	public List<MenuAction> getActions() {
		return actions;
	}

	public MainMenuTask setActions(List<MenuAction> actions) {
		this.actions = actions;
		return this;
	}

	public VikiClientProperty<String> getUserName() {
		return userName;
	}

	public MainMenuTask setUserName(VikiClientProperty<String> userName) {
		this.userName = userName;
		return this;
	}

	public boolean isKebab() {
		return kebab;
	}

	public MainMenuTask setKebab(boolean kebab) {
		this.kebab = kebab;
		return this;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new MainMenuEvent(this);
	}
}
