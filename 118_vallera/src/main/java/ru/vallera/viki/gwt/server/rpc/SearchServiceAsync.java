/*
 * Callback form of SearchService: getSearchTask delivers its SearchTask to the callback, and the
 * other methods report completion with Void.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.tasks.SearchTask;

interface SearchServiceAsync {
    void getSearchTask(AsyncCallback<SearchTask> callback);

    void applyKey(char key, AsyncCallback<Void> async);

    void applyBackspace(AsyncCallback<Void> async);

    void fireSelectItem(String id, AsyncCallback<Void> async);
}
