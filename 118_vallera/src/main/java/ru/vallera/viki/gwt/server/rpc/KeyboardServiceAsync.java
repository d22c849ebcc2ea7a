/*
 * Callback form of KeyboardService for GWT RPC: every method mirrors one service method and
 * reports completion through an AsyncCallback<Void>.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

interface KeyboardServiceAsync {
    void applyDelimiter(String text, AsyncCallback<Void> async);

    void applyKey(char key, AsyncCallback<Void> async);

    void applyBackspace(AsyncCallback<Void> async);

    void applyAction(AsyncCallback<Void> async);

    void addAction(AsyncCallback<Void> async);

    void applyHide(AsyncCallback<Void> async);
}
