/*
 * IPv4 address setting, checked by Validators::ip and typed on a numpad keyboard whose info is
 * built with the '.' character.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;

import ru.cynelin.utils.validators.Validators;
import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * IPv4 address.
 */
public class IpAddressSettingsItem extends EditableSettingsItem {

	public IpAddressSettingsItem(String title, Consumer<String> onChange) {
		// Starts with an empty value.
		this(title, "", onChange);
	}

	public IpAddressSettingsItem(String title, String value, Consumer<String> onChange) {
		super(title, value, onChange, Validators::ip);
		// The extra character here is '.', where TimeRangeSettingsItem passes ':'.
		setKeyboardTask(new ShowKeyboardTask(new KeyboardInfo(KeyboardType.NUMPAD, KeyboardLayout.NUMPAD, '.')));
	}
}
