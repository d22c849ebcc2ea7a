package ru.vallera.viki.gwt.core.client.dialogs.simple;

import ru.vallera.viki.gwt.core.client.dto.BooleanSettingsType;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;

/**
 * Settings item with an on/off value, drawn as a toggle, check box or radio button.
 */
public class BooleanSettingsAction extends BaseSettingsAction {

	private VikiClientProperty<Boolean> selected;
	private BooleanSettingsType type;

	public VikiClientProperty<Boolean> getSelected() {
		return selected;
	}

	public void setSelected(VikiClientProperty<Boolean> selected) {
		this.selected = selected;
	}

	public BooleanSettingsType getType() {
		return type;
	}

	public void setType(BooleanSettingsType type) {
		this.type = type;
	}
}
