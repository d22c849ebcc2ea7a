/*
 * Asynchronous form of the status call; the StatusTask arrives in the callback.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;

/**
 * Browser side of StatusService.
 */
interface StatusServiceAsync {
	void getStatusTask(AsyncCallback<StatusTask> callback);
}
