package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.entities.settings.UpgradeDownloaderEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The screen showing the download of an update.
 */
public interface UpgradeDownloaderPlaceManager extends DefaultPlaceManager {

	void showUpgradeDownloader(UpgradeDownloaderEntity entity);
}
