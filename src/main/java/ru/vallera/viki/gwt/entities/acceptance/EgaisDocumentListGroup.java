/*
 * Named list of document items, turned into a client group with its items registered as actions
 * and a failed flag.
 */
package ru.vallera.viki.gwt.entities.acceptance;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentGroup;
import ru.vallera.viki.gwt.entities.Shadow;

/**
 * A named group of the list of documents.
 */
public class EgaisDocumentListGroup {

	private final String name;
	private List<EgaisDocumentItem> items = new ArrayList<>();

	public EgaisDocumentListGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<EgaisDocumentItem> getItems() {
		return items;
	}

	public EgaisDocumentListGroup setItems(List<EgaisDocumentItem> items) {
		// Keeps the given list itself, so later changes to it show in getItems.
		this.items = items;
		return this;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public EgaisDocumentGroup createClientGroup(Shadow shadow) {
		// The flag is true if any item failed, e.g. one ok and one failed item give true; an empty
		// group gives false.
		return new EgaisDocumentGroup(name, items.stream().map(shadow::registerAction).collect(Collectors.toList()),
				items.stream().anyMatch(EgaisDocumentItem::isFailed));
	}
}
