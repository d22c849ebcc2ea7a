/*
 * Place manager for the loader screen, opened either by a job id or by a prepared LoaderEntity.
 */
package ru.vallera.viki.gwt.places.loader;

import ru.vallera.viki.gwt.entities.loader.LoaderEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

public interface LoaderPlaceManager extends DefaultPlaceManager{

  void showLoader(long jobId);

  void showLoader(LoaderEntity loaderEntity);

}
