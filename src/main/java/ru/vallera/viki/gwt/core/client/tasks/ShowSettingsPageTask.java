/*
 * Gathers what a settings page shows besides its SettingsPageInfo: the item actions, a list of
 * button actions and one FAB action. createGwtEvent wraps the task in a ShowSettingsPageEvent, so
 * the view reads all three from the task it gets.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSettingsPageEvent;

/**
 * Shows a settings page: its items, its buttons and the floating (FAB) button.
 */
public class ShowSettingsPageTask extends Task<SettingsPageInfo> implements TaskWithGwtEvent {

	private List<BaseSettingsAction> actions;
	/**
	 * Each list is kept by reference, not copied, so later changes the caller makes to it show
	 * through the getter.
	 */
	private List<DialogAction> buttons;
	private DialogAction fabAction;

	public List<BaseSettingsAction> getActions() {
		return actions;
	}

	public void setActions(List<BaseSettingsAction> actions) {
		this.actions = actions;
	}

	public List<DialogAction> getButtons() {
		return buttons;
	}

	public void setButtons(List<DialogAction> buttons) {
		this.buttons = buttons;
	}

	public DialogAction getFabAction() {
		return fabAction;
	}

	public void setFabAction(DialogAction fabAction) {
		this.fabAction = fabAction;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowSettingsPageEvent(this);
	}
}
