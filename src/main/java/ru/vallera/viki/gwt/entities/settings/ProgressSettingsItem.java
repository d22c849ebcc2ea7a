/*
 * Runnable settings item with a progress value. The base fills the runnable fields of the action,
 * and then the progress property is registered on the same shadow.
 */
package ru.vallera.viki.gwt.entities.settings;

import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.ProgressSettingsAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiDoubleProperty;

/**
 * Settings item of a step in progress, with a progress bar.
 */
public class ProgressSettingsItem extends RunnableSettingsItem {

	/**
	 * Starts as null, not 0.
	 */
	private final VikiDoubleProperty progress = VikiDoubleProperty.of(null);

	public ProgressSettingsItem(String title, String description) {
		super(title, description);
	}

	@Override
	public BaseSettingsAction createClientAction(Shadow shadow) {
		ProgressSettingsAction action = new ProgressSettingsAction();
		// Must come before the progress is registered, so that the action carries the base fields
		// as well.
		fillRunnableClientAction(action, shadow);
		action.setProgressProperty(shadow.registerClientProperty(progress));
		return action;
	}
}
