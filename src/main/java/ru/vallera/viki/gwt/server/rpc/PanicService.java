/*
 * GWT RPC interface of the panic window: the browser fetches the dialog task to show and sends its
 * own errors as SerializableThrowable, the GWT type for carrying exceptions across RPC; App lazily
 * creates one proxy.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;

/**
 * Panic window (offer to call the support) and errors of the browser code.
 */
@RemoteServiceRelativePath(Services.PANIC)
public interface PanicService extends RemoteService {

	ShowSimpleDialogTask getTask();

	void firePanic(SerializableThrowable error);

	class App {
		private static PanicServiceAsync ourInstance = null;

		public static synchronized PanicServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(PanicService.class);
			}
			return ourInstance;
		}
	}
}
