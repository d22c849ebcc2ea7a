/*
 * GWT RPC interface of the login place: the browser sends the typed PIN as a string and fetches
 * its LoginTask; App creates the proxy with GWT.create on first use and reuses it.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.LoginTask;

/**
 * Login place: the typed PIN.
 */
@RemoteServiceRelativePath(Services.LOGIN)
public interface LoginService extends RemoteService {

	void onPinInput(String pin);

	LoginTask getTask();

	class App {
		private static LoginServiceAsync ourInstance = null;

		public static synchronized LoginServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(LoginService.class);
			}
			return ourInstance;
		}
	}
}
