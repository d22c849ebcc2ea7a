package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;

/**
 * What the browser sends to the panic screen: its dialog, and errors of the browser code.
 */
public interface PanicPlaceClient {

	ShowSimpleDialogTask getTask();

	void firePanic(Throwable error);
}
