package ru.vallera.viki.gwt.dialogs;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogClient;
import ru.vallera.viki.gwt.core.client.eventsources.DialogEventSource;

/**
 * The dialogs of the UI.
 */
public interface Dialog extends DialogManager, DialogClient, HasEventSourceClient<DialogEventSource> {
}
