/*
 * Shows the update download screen. showUpgradeDownloader has the grave digger build the task from
 * the entity, stores it and shows the place, and getTask returns that stored task to the browser.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.settings.UpgradeDownloaderEntity;
import ru.vallera.viki.gwt.places.common.UpgradeDownloaderPlace;

/**
 * The update download screen; the browser asks for its task when it shows the place.
 */
class UpgradeDownloaderPlaceImpl implements UpgradeDownloaderPlace {

	private final GraveDigger graveDigger = new GraveDigger();
	private final VikiValueAwaiter<UpgradeDownloaderTask> task = new VikiValueAwaiter<>("UpgradeDownloaderTask");

	@Override
	public String getPlaceName() {
		return "upgrade";
	}

	@Override
	public void showUpgradeDownloader(UpgradeDownloaderEntity entity) {
		// The task is stored before show(), so it is already in place when the browser asks for
		// it.
		graveDigger.entityBorned(entity, t -> {
			task.set(t);
			show();
		});
	}

	@Override
	public UpgradeDownloaderTask getTask() {
		return task.waitFor();
	}
}
