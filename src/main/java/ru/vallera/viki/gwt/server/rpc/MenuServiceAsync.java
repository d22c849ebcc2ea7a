package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Browser side of MenuService.
 */
interface MenuServiceAsync {
	void fireHidden(AsyncCallback<Void> callback);
}
