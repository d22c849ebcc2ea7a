/*
 * A menu whose items are the given server actions, with a user name shown in its header. The task
 * registers each item with the shadow and sends the name as a client property. The info is an
 * empty Info.
 */
package ru.vallera.viki.gwt.entities;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;

/**
 * A menu with its items (the kebab menu of the header, the main menu) and the user name shown in
 * it.
 */
public class KebabMenuEntity extends Entity<MainMenuTask, BaseShadow, Info> {

	/**
	 * Kept as given and read once, when the task is first built. Items added to the list after
	 * that are not registered.
	 */
	private final List<MenuServerAction> actions;
	private final String userName;

	/**
	 * No user name, so the property wraps null.
	 */
	public KebabMenuEntity(List<MenuServerAction> actions) {
		this(actions, null);
	}

	public KebabMenuEntity(List<MenuServerAction> actions, String userName) {
		super(new Info());
		this.actions = actions;
		this.userName = userName;
	}

	@Override
	protected MainMenuTask generateTask(BaseShadow shadow) {
		// The items keep the list's order, since the stream is ordered and collected to a list.
		return new MainMenuTask()
				.setActions(actions.stream().map(shadow::registerAction).collect(Collectors.toList()))
				.setUserName(shadow.registerClientProperty(VikiStringProperty.of(userName)));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}
}
