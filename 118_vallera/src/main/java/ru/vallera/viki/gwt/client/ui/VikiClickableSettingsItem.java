/*
 * Settings item built from an action, marked with an extra clickable style name.
 */
package ru.vallera.viki.gwt.client.ui;

import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;

public class VikiClickableSettingsItem extends VikiBaseSettingsItem
{
	public VikiClickableSettingsItem( BaseSettingsAction action )
	{
		super( action );
		// addStyleName appends a secondary style and keeps existing style names.
		addStyleName( "-clickable" );
	}
}
