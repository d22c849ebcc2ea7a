package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMainSettingsPageEvent;

/**
 * Shows the main settings page (the tiles of the settings sections).
 */
public class ShowMainSettingsPageTask extends ShowSettingsPageTask {

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowMainSettingsPageEvent(this);
	}
}
