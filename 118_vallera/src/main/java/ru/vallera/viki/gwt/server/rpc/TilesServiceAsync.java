/*
 * Callback form of TilesService used by Server.Tiles. Its method order differs from the service,
 * which does not matter because GWT matches methods by name and parameters.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;

interface TilesServiceAsync {
    void fireTileClickEvent(Tile tile, AsyncCallback<Void> async);

    void fireLongPress(AsyncCallback<Void> async);

    void fireTileClearEvent(Tile tile, AsyncCallback<Void> async);

    void getTiles(AsyncCallback<UpdateTilesTask> async);
}
