/*
 * Asynchronous twin of CoreService that GWT RPC requires. Each method takes the same arguments
 * plus an AsyncCallback typed with the boxed return value, for example Integer for int. It is
 * package-private, so only code in this package, such as Server, calls it.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

interface CoreServiceAsync {

    void fireHardwareButton(int event, AsyncCallback<Void> async);

    void fireKeySequence(String keySequence, AsyncCallback<Void> async);

    void fireShowScreensaver(AsyncCallback<Void> async);

    void fireHideScreensaver(AsyncCallback<Void> async);

    void getIdleTimeout(AsyncCallback<Integer> async);

    void isStandalone(AsyncCallback<Boolean> callback);

    void getVersion(AsyncCallback<String> callback);

    void getLogo(AsyncCallback<String> callback);

    void getGoogleAnalyticsScript(AsyncCallback<String> async);
}
