/*
 * Holds the header's data: three lists of tool actions for menu buttons, tabs and tools, one
 * editing action, and four client properties for the title text, its editing flag, the summarize
 * flag and the edit mode. Each setter stores its value and returns this, so a caller can fill the
 * whole task in one chained expression. Any field left unset stays null. It does not implement
 * TaskWithGwtEvent, so it builds no GWT event of its own.
 */
package ru.vallera.viki.gwt.core.client.tasks.header;

import java.util.List;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.header.HeaderToolAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.Task;

/**
 * The header: menu buttons, tile group tabs, tools, the title (description) with its editing state and action, and the summarize and edit modes.
 */
public class HeaderTask extends Task<Info> {

	/**
	 * The setters store the given list reference without copying it. Later changes to the caller's
	 * list are therefore seen through the getters.
	 */
	private List<HeaderToolAction> menuActions;
	private List<HeaderToolAction> tabs;
	private List<HeaderToolAction> tools;
	private VikiClientProperty<String> description;
	private VikiClientProperty<Boolean> descriptionEditing;
	private HeaderToolAction headerEditingAction;
	private VikiClientProperty<Boolean> summarize;
	private VikiClientProperty<Boolean> editModeProperty;

	public List<HeaderToolAction> getMenuActions() {
		return menuActions;
	}

	/**
	 * Returns this so calls chain, as in new HeaderTask().setMenuActions(a).setTabs(b).
	 */
	public HeaderTask setMenuActions(List<HeaderToolAction> menuActions) {
		this.menuActions = menuActions;
		return this;
	}

	public List<HeaderToolAction> getTabs() {
		return tabs;
	}

	public HeaderTask setTabs(List<HeaderToolAction> tabs) {
		this.tabs = tabs;
		return this;
	}

	public List<HeaderToolAction> getTools() {
		return tools;
	}

	public HeaderTask setTools(List<HeaderToolAction> tools) {
		this.tools = tools;
		return this;
	}

	public VikiClientProperty<String> getDescription() {
		return description;
	}

	public HeaderTask setDescription(VikiClientProperty<String> description) {
		this.description = description;
		return this;
	}

	public VikiClientProperty<Boolean> getDescriptionEditing() {
		return descriptionEditing;
	}

	public HeaderTask setDescriptionEditing(VikiClientProperty<Boolean> descriptionEditing) {
		this.descriptionEditing = descriptionEditing;
		return this;
	}

	public HeaderToolAction getHeaderEditingAction() {
		return headerEditingAction;
	}

	public HeaderTask setHeaderEditingAction(HeaderToolAction headerEditingAction) {
		this.headerEditingAction = headerEditingAction;
		return this;
	}

	public VikiClientProperty<Boolean> getSummarize() {
		return summarize;
	}

	public HeaderTask setSummarize(VikiClientProperty<Boolean> summarize) {
		this.summarize = summarize;
		return this;
	}

	public VikiClientProperty<Boolean> getEditModeProperty() {
		return editModeProperty;
	}

	public HeaderTask setEditModeProperty(VikiClientProperty<Boolean> editModeProperty) {
		this.editModeProperty = editModeProperty;
		return this;
	}
}
