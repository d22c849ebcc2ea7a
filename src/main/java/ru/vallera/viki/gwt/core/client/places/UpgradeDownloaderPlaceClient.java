package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;

/**
 * What the browser asks the update download screen.
 */
public interface UpgradeDownloaderPlaceClient {

	UpgradeDownloaderTask getTask();
}
