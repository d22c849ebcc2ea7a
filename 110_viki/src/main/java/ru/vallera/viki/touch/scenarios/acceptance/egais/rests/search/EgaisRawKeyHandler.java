/*
 * Handles Escape for the search scenarios that extend it. The first Escape clears a non-blank
 * search text and shows an empty result table. An Escape with blank text runs the completion
 * callback. Any other key returns false so the caller can route it elsewhere.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.search;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;

class EgaisRawKeyHandler {
    /**
     * Set by subclasses on each search; null or blank means the next Escape ends the scenario.
     */
    String searchString;

    boolean rawKeyHandle(Key key, SearchPlaceManager placeManager, Runnable onComplete) {
        if (!key.isEscape()) {
            return false;
        }
        if (StringUtils.isNotBlank(searchString)) {
            searchString = "";
            placeManager.setSearchSubstring(searchString);
            placeManager.updateSearchResult(new UpdateSearchResultTask<>(new TableItem[0]).setSubstring(searchString));
        } else {
            onComplete.run();
        }
        return true;
    }

}
