/*
 * Async form of PanicService; the ShowSimpleDialogTask comes back in the callback, and firePanic
 * reports only whether the call went through.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import com.google.gwt.core.shared.SerializableThrowable;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;

/**
 * Browser side of PanicService.
 */
interface PanicServiceAsync {
	void getTask(AsyncCallback<ShowSimpleDialogTask> callback);

	void firePanic(SerializableThrowable error, AsyncCallback<Void> callback);
}
