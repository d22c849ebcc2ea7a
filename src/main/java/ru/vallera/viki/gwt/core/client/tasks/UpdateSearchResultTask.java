/*
 * Carries an array of found rows of type T and the search substring, and turns into an
 * UpdateSearchResultEvent for the views.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.UpdateSearchResultEvent;

/**
 * New rows of the search result, and the text they were found by (to highlight).
 */
public class UpdateSearchResultTask<T extends TableItem> extends Task<Info> implements TaskWithGwtEvent {

	private T[] items;
	private String substring;

	public UpdateSearchResultTask() {
	}

	/**
	 * Keeps the array passed in, not a copy; the no-argument constructor leaves items null.
	 */
	public UpdateSearchResultTask(T[] items) {
		this.items = items;
	}

	public T[] getItems() {
		return items;
	}

	public String getSubstring() {
		return substring;
	}

	/**
	 * Returns this, so the substring can be chained onto the constructor.
	 */
	public UpdateSearchResultTask<T> setSubstring(String substring) {
		this.substring = substring;
		return this;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new UpdateSearchResultEvent(this);
	}
}
