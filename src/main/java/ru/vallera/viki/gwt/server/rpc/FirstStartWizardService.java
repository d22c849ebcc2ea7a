/*
 * GWT RPC interface of the first-start wizard with one call, made when its widget is ready; App
 * holds one proxy from GWT.create, made on first use.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * First-start wizard place.
 */
@RemoteServiceRelativePath(Services.FIRST_STAR_WIZARD)
public interface FirstStartWizardService extends RemoteService {

	void fireWidgetIsReady();

	class App {
		private static FirstStartWizardServiceAsync ourInstance = null;

		public static synchronized FirstStartWizardServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(FirstStartWizardService.class);
			}
			return ourInstance;
		}
	}
}
