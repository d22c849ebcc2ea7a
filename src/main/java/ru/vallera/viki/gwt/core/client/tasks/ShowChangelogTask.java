/*
 * Changelog dialog with a plain title string and a list of items. The close action comes from
 * BaseDialogTask. createGwtEvent wraps the task in a ShowChangelogEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.ChangelogItem;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowChangelogEvent;

/**
 * Shows the list of changes of versions under a title.
 */
public class ShowChangelogTask extends BaseDialogTask<Info> {

	private String title;
	private List<ChangelogItem> items;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<ChangelogItem> getItems() {
		return items;
	}

	/**
	 * The list is kept by reference, so later changes to the caller's list show through this task.
	 */
	public void setItems(List<ChangelogItem> items) {
		this.items = items;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowChangelogEvent(this);
	}
}
