/*
 * Async form of HeaderService; the HeaderTask of getHeaderTask arrives in the callback's onSuccess
 * instead of as a return value.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;

/**
 * Browser side of HeaderService.
 */
interface HeaderServiceAsync {
	void getHeaderTask(AsyncCallback<HeaderTask> callback);

	void fireWidgetIsReady(AsyncCallback<Void> callback);

	void fireGroupSelected(int groupId, AsyncCallback<Void> callback);
}
