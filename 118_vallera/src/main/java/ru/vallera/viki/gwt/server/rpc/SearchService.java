/*
 * Declares the search tab RPC calls. getSearchTask fetches the current SearchTask, while the other
 * methods send typed keys, backspace and the selected item id to the server. App lazily creates
 * one GWT proxy and returns it on each later call.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.SearchTask;

/**
 * Интерфейс сервиса для работы со вкладкой поиска
 */
@RemoteServiceRelativePath(Services.SEARCH)
public interface SearchService extends RemoteService {

    SearchTask getSearchTask();

    void applyKey(char key);

    void applyBackspace();

    void fireSelectItem(String id);

    class App {
        private static SearchServiceAsync ourInstance = null;

        public static synchronized SearchServiceAsync getInstance() {
            if (ourInstance == null) {
                ourInstance = GWT.create(SearchService.class);
            }
            return ourInstance;
        }
    }
}
