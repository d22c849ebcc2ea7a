/*
 * Adds caption and hint properties to the id, info, closeable flag and enabled and visible
 * properties inherited from BaseAction.
 */
package ru.vallera.viki.gwt.core.client.dialogs.simple;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Dialog button: its caption and hint follow the server properties.
 */
public class DialogAction extends BaseAction<DialogActionInfo> {

	/**
	 * Both properties stay null until their setters are called, and the getters return them as
	 * stored.
	 */
	private VikiClientProperty<String> caption;
	private VikiClientProperty<String> hint;

	public VikiClientProperty<String> getCaption() {
		return caption;
	}

	public void setCaption(VikiClientProperty<String> caption) {
		this.caption = caption;
	}

	public VikiClientProperty<String> getHint() {
		return hint;
	}

	public void setHint(VikiClientProperty<String> hint) {
		this.hint = hint;
	}
}
