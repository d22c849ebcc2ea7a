/*
 * Holds two VikiClientProperty references beside BaseAction's HeaderToolInfo: the caption text and
 * the editing flag. Both are null until set, and both setters return this for chaining.
 */
package ru.vallera.viki.gwt.core.client.header;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.header.HeaderToolInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Button or tab of the header: its caption and whether it is being edited.
 */
public class HeaderToolAction extends BaseAction<HeaderToolInfo> {

	private VikiClientProperty<String> caption;
	/**
	 * Set as a whole property object, not as a plain boolean value.
	 */
	private VikiClientProperty<Boolean> editing;

	public VikiClientProperty<String> getCaption() {
		return caption;
	}

	public HeaderToolAction setCaption(VikiClientProperty<String> caption) {
		this.caption = caption;
		return this;
	}

	public VikiClientProperty<Boolean> getEditing() {
		return editing;
	}

	public HeaderToolAction setEditing(VikiClientProperty<Boolean> editing) {
		this.editing = editing;
		return this;
	}
}
