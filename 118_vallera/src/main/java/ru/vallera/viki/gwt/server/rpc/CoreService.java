/*
 * Declares the core RPC calls the client uses to report global widget events and to fetch settings
 * such as the idle timeout, version and logo. The nested App holder creates the GWT proxy on first
 * request and returns that same CoreServiceAsync instance on every later call.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * Интерфейс сервиса для обработки глобальных событий виджетов
 */
@RemoteServiceRelativePath(Services.CORE)
public interface CoreService extends RemoteService {

    void fireKeySequence(String keySequence);

    int getIdleTimeout();

    boolean isStandalone();

    String getVersion();

    String getLogo();

    void fireShowScreensaver();

    void fireHideScreensaver();

    void fireHardwareButton(int event);

    String getGoogleAnalyticsScript();

    class App {
        private static CoreServiceAsync ourInstance = null;

        public static synchronized CoreServiceAsync getInstance() {
            if (ourInstance == null) {
                ourInstance = GWT.create(CoreService.class);
            }
            return ourInstance;
        }
    }
}
