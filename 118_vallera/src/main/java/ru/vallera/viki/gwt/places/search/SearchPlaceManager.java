/*
 * Search place contract holding a SearchEntity, the search substring and result updates, with a
 * consumer for the selected id as a String.
 */
package ru.vallera.viki.gwt.places.search;

import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.entities.search.SearchEntity;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

public interface SearchPlaceManager extends DefaultPlaceManager{

  public void setSearchEntity(SearchEntity searchEntity);

  public SearchEntity getSearchEntity();

  public void setSearchSubstring(String substring);

  public void updateSearchResult(UpdateSearchResultTask result);
  
  public void setOnSelectedId(Consumer<String> onSelectedId);

  void applyRawKey(Key key);

  /**
   * Shows another place (e.g. the one the search was opened from).
   */
  default void show(String place) {
    // Switches the UI to the named place by sending changeMode over the registrator singleton's
    // to-UI event bus; implementers inherit this unchanged.
    RegistratorImpl.getInstance().getToUIEventBus().changeMode(place);
  }

}
