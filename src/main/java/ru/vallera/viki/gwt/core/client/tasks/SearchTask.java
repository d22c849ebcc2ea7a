package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.SearchInfo;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * The search screen: the header row and rows of the result, the search text, and the action of a
 * click on the search box.
 */
public class SearchTask extends Task<SearchInfo> {

	private TableItem searchHeader;
	private TableItem[] items;
	private VikiClientProperty<String> input;
	private BaseAction action;

	public TableItem getSearchHeader() {
		return searchHeader;
	}

	public SearchTask setSearchHeader(TableItem searchHeader) {
		this.searchHeader = searchHeader;
		return this;
	}

	public TableItem[] getItems() {
		return items;
	}

	public SearchTask setItems(TableItem[] items) {
		this.items = items;
		return this;
	}

	public VikiClientProperty<String> getInput() {
		return input;
	}

	public SearchTask setInput(VikiClientProperty<String> input) {
		this.input = input;
		return this;
	}

	public BaseAction getAction() {
		return action;
	}

	public SearchTask setAction(BaseAction action) {
		this.action = action;
		return this;
	}
}
