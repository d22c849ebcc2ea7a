/*
 * Async twin of DialogService: each method has the same parameters plus an AsyncCallback, whose
 * Void type means only success or failure comes back.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Browser side of DialogService.
 */
interface DialogServiceAsync {
	void fireDialogEvent(int entityId, int eventId, AsyncCallback<Void> callback);

	void fireKeyEvent(int entityId, char key, AsyncCallback<Void> callback);

	void fireBackspaceEvent(int entityId, AsyncCallback<Void> callback);

	void fireDelimiterEvent(int entityId, String delimiter, AsyncCallback<Void> callback);

	void fireSelectPar(int entityId, String par, AsyncCallback<Void> callback);
}
