/*
 * Chooses a settings widget for a BaseSettingsAction by testing its runtime type in a fixed order:
 * group, boolean, progress, runnable, and a base item for anything else. An action matching
 * several checks gets the first matching branch. Boolean actions are split further by their type,
 * and runnable items get icons and a chevron on the right. scrollable is only used for groups, and
 * entityId only for groups and runnable items.
 */
package ru.vallera.viki.gwt.client.utils;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.VikiBaseSettingsItem;
import ru.vallera.viki.gwt.client.ui.VikiProgressSettingsItem;
import ru.vallera.viki.gwt.client.ui.VikiRunnableSettingsItem;
import ru.vallera.viki.gwt.client.ui.components.VikiCheckBoxSettingsItem;
import ru.vallera.viki.gwt.client.ui.components.VikiRadioButtonSettingsItem;
import ru.vallera.viki.gwt.client.ui.components.VikiSettingsGroup;
import ru.vallera.viki.gwt.client.ui.components.VikiSwitcherSettingItem;
import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.dto.BooleanSettingsType;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.ProgressSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.RunnableSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.SettingsGroupAction;
import ru.vallera.viki.gwt.core.client.settings.UserSettingsAction;

public class SettingsConstructor {

	public static MaterialWidget createSettingItem(boolean scrollable, int entityId, BaseSettingsAction action) {
		if (action instanceof SettingsGroupAction) {
			SettingsGroupAction groupAction = (SettingsGroupAction) action;
			return new VikiSettingsGroup(groupAction, entityId, scrollable);
		} else if (action instanceof BooleanSettingsAction) {
			BooleanSettingsAction bAction = (BooleanSettingsAction) action;
			// TOGGLE gives a switcher and RADIOBUTTON a radio button; any other type value,
			// including null, falls through to a checkbox.
			if (bAction.getType() == BooleanSettingsType.TOGGLE) {
				return new VikiSwitcherSettingItem(bAction);
			} else if (bAction.getType() == BooleanSettingsType.RADIOBUTTON) {
				return new VikiRadioButtonSettingsItem(bAction);
			} else {
				return new VikiCheckBoxSettingsItem(bAction);
			}
		}else if(action instanceof ProgressSettingsAction){
			return new VikiProgressSettingsItem((ProgressSettingsAction) action);
		}else if(action instanceof RunnableSettingsAction){
			VikiRunnableSettingsItem item = new VikiRunnableSettingsItem(action,entityId);
			// User actions get extra icons only when they are also runnable, because this check
			// sits inside the runnable branch. Icons are added in list order.
			if(action instanceof UserSettingsAction){
				for(IconSkin iconSkin : ((UserSettingsAction) action).getIcons()){
					item.addToRight(iconSkin.asWidget());
				}
			}
			// The chevron is added after any user icons, so it ends up last on the right.
			item.addToRight(new MaterialPanel("viki-icon","material-icons","mdi","mdi-chevron-right","viki-runnable-chevron"));
			return item;
		}
		// Also reached for a null action, since every instanceof test above is false for null.
		return new VikiBaseSettingsItem(action);
	}
}
