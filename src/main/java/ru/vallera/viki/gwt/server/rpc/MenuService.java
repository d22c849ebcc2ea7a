/*
 * GWT RPC interface with a single call, telling the server that the main menu was hidden; App
 * keeps one proxy, created with GWT.create when first requested.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * Main menu.
 */
@RemoteServiceRelativePath(Services.MENU)
public interface MenuService extends RemoteService {

	void fireHidden();

	class App {
		private static MenuServiceAsync ourInstance = null;

		public static synchronized MenuServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(MenuService.class);
			}
			return ourInstance;
		}
	}
}
