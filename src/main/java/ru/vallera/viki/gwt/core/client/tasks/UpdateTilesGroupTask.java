package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.TilesGroupInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.UpdateTilesGroupEvent;

/**
 * Sends the tiles in its {@link TilesGroupInfo} to the sale screen.
 */
public class UpdateTilesGroupTask extends Task<TilesGroupInfo> implements TaskWithGwtEvent {

	public UpdateTilesGroupTask() {
	}

	public UpdateTilesGroupTask(TilesGroupInfo info) {
		setInfo(info);
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new UpdateTilesGroupEvent(this);
	}
}
