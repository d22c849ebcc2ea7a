/*
 * Forwards search input from the client to a SearchEntity's shadow and pushes result updates to
 * the event source. The entity arrives through setSearchEntity into an awaiter, and every other
 * access reads it back through waitFor. Selections are reported to the consumer set by
 * setOnSelectedId.
 */
package ru.vallera.viki.gwt.ui;

import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.eventsources.SearchEventSource;
import ru.vallera.viki.gwt.core.client.tasks.SearchTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.entities.search.SearchEntity;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.search.SearchPlace;

class SearchPlaceImpl extends HasEventSourceClientImpl<SearchEventSource> implements SearchPlace {

	/**
	 * Holds the search entity once setSearchEntity has stored it; getSearchEntity and
	 * getSearchEntitySync both read it through waitFor.
	 */
	@SuppressWarnings("unchecked")
	private VikiValueAwaiter<SearchEntity> searchAwaiter = new VikiValueAwaiter("searchAwaiter");

	private Consumer<String> selectedId;

	/**
	 * Escape empties the search task's input; other keys are ignored here.
	 */
	@Override
	public void applyRawKey(Key key) {
		if (key.isEscape()) {
			getSearchTask().getInput().setValue("");
		}
	}

	public void onSelectId(String id) {
		selectedId.accept(id);
	}

	/**
	 * Each show starts by applying an empty string to the shadow.
	 */
	@Override
	public void doAfterShow() {
		getSearchEntitySync().getShadow().applyString("");
	}

	@Override
	public void setSearchEntity(SearchEntity searchEntity) {
		searchAwaiter.set(searchEntity);
	}

	@Override
	public SearchEntity getSearchEntity() {
		return searchAwaiter.waitFor();
	}

	/**
	 * The substring is applied only when the awaiter already holds an entity, so a substring sent
	 * before then is dropped instead of being read through waitFor.
	 */
	@Override
	public void setSearchSubstring(String barcode) {
		if (searchAwaiter.containsValue()) {
			getSearchEntitySync().getShadow().applyString(barcode);
		}
	}

	@Override
	public void updateSearchResult(UpdateSearchResultTask task) {
		getEventSourceSync().updateSearchResult(task);
	}

	public SearchTask getSearchTask() {
		return getSearchEntitySync().getTask();
	}

	@Override
	public String getPlaceName() {
		return "search";
	}

	public void applyKey(char keycode) {
		getSearchEntitySync().getShadow().applyKey(keycode);
	}

	public void applyDelimiter(String delimiter) {
		getSearchEntitySync().getShadow().applyDelimiter(delimiter);
	}

	public void applyBackspace() {
		getSearchEntitySync().getShadow().applyBackspace();
	}

	public void applyAction() {
		getSearchEntitySync().getShadow().applyAction();
	}

	public void addAction() {
		getSearchEntitySync().getShadow().addAction();
	}

	public void applyHide() {
		// fixme где делается
	}

	@Override
	public void setOnSelectedId(Consumer<String> selectedId) {
		this.selectedId = selectedId;
	}

	private SearchEntity getSearchEntitySync() {
		return searchAwaiter.waitFor();
	}

}
