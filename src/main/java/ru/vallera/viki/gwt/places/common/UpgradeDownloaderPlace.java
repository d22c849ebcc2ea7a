package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.places.UpgradeDownloaderPlaceClient;

/**
 * The update download screen.
 */
public interface UpgradeDownloaderPlace extends UpgradeDownloaderPlaceManager, UpgradeDownloaderPlaceClient {
}
