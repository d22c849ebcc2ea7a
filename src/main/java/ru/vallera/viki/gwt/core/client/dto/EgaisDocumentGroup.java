package ru.vallera.viki.gwt.core.client.dto;

import java.util.List;

import com.google.gwt.user.client.rpc.IsSerializable;

import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentAction;

/**
 * A named group of the list of documents (e.g. unprocessed, processed, archive).
 */
public class EgaisDocumentGroup implements IsSerializable {

	private String name;
	private List<EgaisDocumentAction> actions;
	private boolean failed;

	public EgaisDocumentGroup() {
	}

	public EgaisDocumentGroup(String name, List<EgaisDocumentAction> actions, boolean failed) {
		this.name = name;
		this.actions = actions;
		this.failed = failed;
	}

	public String getName() {
		return name;
	}

	public List<EgaisDocumentAction> getActions() {
		return actions;
	}

	/**
	 * True if the sending of some document of the group failed.
	 */
	public boolean isFailed() {
		return failed;
	}
}
