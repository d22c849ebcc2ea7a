package ru.vallera.viki.gwt.core.client.places.acceptance;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * One document in the list of documents: its title, description and icon, whether it is selected
 * and whether its sending failed. Clicking it opens the document.
 */
public class EgaisDocumentAction extends BaseAction<Info> {

	private String title;
	private String description;
	private VikiClientProperty<String> icon;
	private VikiClientProperty<Boolean> selected;
	private boolean failed;

	public String getTitle() {
		return title;
	}

	public EgaisDocumentAction setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public EgaisDocumentAction setDescription(String description) {
		this.description = description;
		return this;
	}

	public VikiClientProperty<String> getIcon() {
		return icon;
	}

	public EgaisDocumentAction setIcon(VikiClientProperty<String> icon) {
		this.icon = icon;
		return this;
	}

	public VikiClientProperty<Boolean> getSelected() {
		return selected;
	}

	public EgaisDocumentAction setSelected(VikiClientProperty<Boolean> selected) {
		this.selected = selected;
		return this;
	}

	public boolean isFailed() {
		return failed;
	}

	public EgaisDocumentAction setFailed(boolean failed) {
		this.failed = failed;
		return this;
	}

	/**
	 * The action a tap on the document runs: this one (its id is the document's).
	 */
	public BaseAction<Info> getHandler() {
		return this;
	}
}
