package ru.vallera.viki.gwt.server.rpc.callbacks;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.server.rpc.Server;

/**
 * Callback of a call to the server whose failure is reported to the panic service.
 */
public abstract class BaseAsyncCallback<T> implements AsyncCallback<T> {

	@Override
	public void onFailure(Throwable caught) {
		Server.Panic.I.panic(caught);
	}
}
