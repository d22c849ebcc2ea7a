/*
 * Declares the status bar's one RPC call at the Services.STATUS path, which returns the bar's
 * current StatusTask, and keeps a lazily made async proxy in App.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;

/**
 * Status bar (time and notices).
 */
@RemoteServiceRelativePath(Services.STATUS)
public interface StatusService extends RemoteService {

	StatusTask getStatusTask();

	class App {
		private static StatusServiceAsync ourInstance = null;

		/**
		 * The null check and the assignment run under the class lock, so the proxy is created once
		 * even when several callers ask at the same time.
		 */
		public static synchronized StatusServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(StatusService.class);
			}
			return ourInstance;
		}
	}
}
