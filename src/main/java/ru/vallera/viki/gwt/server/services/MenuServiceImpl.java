package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.EventSource;
import ru.vallera.viki.gwt.core.client.menu.MenuClient;
import ru.vallera.viki.gwt.server.rpc.MenuService;

/**
 * Main menu. The browser's calls go to the place's client; it sends no events.
 */
public class MenuServiceImpl extends EventSourceService<MenuClient, EventSource> implements MenuService, EventSource {

	public MenuServiceImpl() {
		super(GwtUIClient::getMenuClient);
	}

	@Override
	protected EventSource getInvoker() {
		return this;
	}

	@Override
	public void fireHidden() {
		getClientSync().fireHidden();
	}
}
