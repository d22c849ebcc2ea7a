/*
 * Asynchronous form of the shift calls: each takes only a Void callback, so the browser learns
 * just whether the call finished or failed.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Browser side of ShiftsService.
 */
interface ShiftsServiceAsync {
	void doOpenShift(AsyncCallback<Void> callback);

	void doCloseShift(AsyncCallback<Void> callback);

	void doCashIn(AsyncCallback<Void> callback);

	void doCashOut(AsyncCallback<Void> callback);

	void doBannerAction(AsyncCallback<Void> callback);
}
