/*
 * Declares the keyboard RPC calls, each sending one keystroke or key command to the server with no
 * return value. App creates the GWT proxy lazily on its first call and hands back the same
 * KeyboardServiceAsync on every later call.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * Интерфейс клавиатуры.
 */
@RemoteServiceRelativePath(Services.KEYBOARD)
public interface KeyboardService extends RemoteService {

    void applyDelimiter(String text);

    void applyKey(char key);

    void applyBackspace();

    void applyAction();

    void addAction();

    void applyHide();

    class App {
        private static KeyboardServiceAsync ourInstance = null;

        public static synchronized KeyboardServiceAsync getInstance() {
            if (ourInstance == null) {
                ourInstance = GWT.create(KeyboardService.class);
            }
            return ourInstance;
        }
    }
}
