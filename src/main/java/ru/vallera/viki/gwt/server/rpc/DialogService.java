/*
 * GWT RPC interface for dialog events, keyed by the dialog entity id; App creates the browser
 * proxy once with GWT.create and returns the same one on every later call.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * Dialog window: its action clicks and typed keys, by the dialog entity id.
 */
@RemoteServiceRelativePath(Services.DIALOG)
public interface DialogService extends RemoteService {

	void fireDialogEvent(int entityId, int eventId);

	void fireKeyEvent(int entityId, char key);

	void fireBackspaceEvent(int entityId);

	void fireDelimiterEvent(int entityId, String delimiter);

	void fireSelectPar(int entityId, String par);

	class App {
		private static DialogServiceAsync ourInstance = null;

		/**
		 * Synchronized, so the null check and the creation run as one step.
		 */
		public static synchronized DialogServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(DialogService.class);
			}
			return ourInstance;
		}
	}
}
