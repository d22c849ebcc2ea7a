/*
 * Declares the RPC calls for the terminal selection tiles. Click, clear and long-press events go
 * to the server, and getTiles returns an UpdateTilesTask. Tile values are sent over the wire, so
 * Tile must be serializable for GWT RPC. App creates the proxy once and reuses it.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;

/**
 * Интерфейс сервиса для обработки событий кнопки выбора терминала
 */
@RemoteServiceRelativePath(Services.TILES)
public interface TilesService extends RemoteService {

    void fireTileClickEvent(Tile tile);

    void fireTileClearEvent(Tile tile);

    UpdateTilesTask getTiles();

    void fireLongPress();

    class App {
        private static TilesServiceAsync ourInstance = null;

        public static synchronized TilesServiceAsync getInstance() {
            if (ourInstance == null) {
                ourInstance = GWT.create(TilesService.class);
            }
            return ourInstance;
        }
    }
}
