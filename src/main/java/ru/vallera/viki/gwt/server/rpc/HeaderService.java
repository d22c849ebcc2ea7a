/*
 * GWT RPC interface of the header: the browser fetches its HeaderTask, reports that the widget is
 * ready and reports a selected group by its int id. App creates one proxy lazily.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;

/**
 * Header of the application.
 */
@RemoteServiceRelativePath(Services.HEADER)
public interface HeaderService extends RemoteService {

	HeaderTask getHeaderTask();

	void fireWidgetIsReady();

	void fireGroupSelected(int groupId);

	class App {
		private static HeaderServiceAsync ourInstance = null;

		public static synchronized HeaderServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(HeaderService.class);
			}
			return ourInstance;
		}
	}
}
