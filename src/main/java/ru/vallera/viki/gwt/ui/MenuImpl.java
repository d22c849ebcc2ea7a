package ru.vallera.viki.gwt.ui;

import java.util.Collections;
import java.util.List;

import ru.vallera.viki.gwt.core.client.tasks.header.HideAllTask;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.KebabMenuEntity;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.places.common.Menu;

/**
 * The slide-out main menu: the program's items and the user name go to the browser when it is
 * shown; the browser tells when it is hidden (also after hideMenu), which runs the on-hidden
 * handler.
 */
class MenuImpl implements Menu {

	private final GraveDigger graveDigger = new GraveDigger();
	private List<MenuServerAction> items = Collections.emptyList();
	private String userName;
	private Runnable onHidden;

	@Override
	public void setMainMenuItems(List<MenuServerAction> items) {
		this.items = items;
	}

	@Override
	public void setOnHidden(Runnable onHidden) {
		this.onHidden = onHidden;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public void showMenu() {
		graveDigger.entityBorned(new KebabMenuEntity(items, userName), RegistratorImpl.getInstance().getToUIEventBus()::send);
	}

	@Override
	public void hideMenu() {
		RegistratorImpl.getInstance().getToUIEventBus().send(new HideAllTask());
	}

	@Override
	public void fireHidden() {
		if (onHidden != null) {
			onHidden.run();
		}
	}
}
