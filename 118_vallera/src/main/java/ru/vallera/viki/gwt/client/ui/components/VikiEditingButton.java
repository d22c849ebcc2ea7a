/*
 * A material button that records an editing flag and shows it as the "editing" style class.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.ui.MaterialButton;

public class VikiEditingButton extends MaterialButton {

	private boolean editing;

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
		if (editing) {
			addStyleName("editing");
		}
		else {
			removeStyleName("editing");
		}
	}
}
