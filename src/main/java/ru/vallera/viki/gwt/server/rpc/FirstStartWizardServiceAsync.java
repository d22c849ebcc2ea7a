/*
 * Async form of FirstStartWizardService; the callback gets no value, only success or failure.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Browser side of FirstStartWizardService.
 */
interface FirstStartWizardServiceAsync {
	void fireWidgetIsReady(AsyncCallback<Void> callback);
}
