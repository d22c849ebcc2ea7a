package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.TileInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.UpdateTileEvent;

/**
 * Sends the tiles in its {@link TileInfo} to the sale screen.
 */
public class UpdateTileTask extends Task<TileInfo> implements TaskWithGwtEvent {

	public UpdateTileTask() {
	}

	public UpdateTileTask(TileInfo info) {
		setInfo(info);
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new UpdateTileEvent(this);
	}
}
