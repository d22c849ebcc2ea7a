/*
 * A boolean settings row that shows its value as a filled checkbox placed on the row's left side.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.CheckBoxType;

import ru.vallera.viki.gwt.client.ui.BooleanValueChanger;
import ru.vallera.viki.gwt.client.ui.VikiBooleanSettingsItem;
import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;

public class VikiCheckBoxSettingsItem extends VikiBooleanSettingsItem {

	private VikiCheckBox checkBox;

	public VikiCheckBoxSettingsItem() {
		this(null);
	}

	public VikiCheckBoxSettingsItem(BooleanSettingsAction action) {
		super(action);
		construct();
		stylize();
	}

	/**
	 * Creates the checkbox lazily, on first request, so it exists even if requested before this
	 * class's constructor body runs.
	 */
	@Override
	public BooleanValueChanger getRegistrator() {
		if (checkBox == null) {
			checkBox = new VikiCheckBox();
			checkBox.setType(CheckBoxType.FILLED);
		}
		return checkBox;
	}

	private void stylize() {
		addStyleName("viki-checkbox");
	}

	private void construct() {
		// Adds whatever checkBox holds at this point; since the field has no initializer, a
		// checkbox created through getRegistrator during super(action) is kept.
		addToLeft(checkBox);
	}
}
