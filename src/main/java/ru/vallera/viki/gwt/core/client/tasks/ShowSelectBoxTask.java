/*
 * Holds the choices and confirm action of a select-box dialog on top of the base dialog task, and
 * turns into a ShowSelectBoxEvent that hands this task to the views.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSelectBoxEvent;

/**
 * Shows a dialog with a list of settings items to choose from and a confirm action.
 */
public class ShowSelectBoxTask extends BaseDialogTask<SelectBoxInfo> {

	/**
	 * Stored as given, so the caller's list and the task share one instance; null unless set.
	 */
	private List<BaseSettingsAction> actions;
	private DialogAction confirmAction;

	public List<BaseSettingsAction> getActions() {
		return actions;
	}

	public void setActions(List<BaseSettingsAction> actions) {
		this.actions = actions;
	}

	public DialogAction getConfirmAction() {
		return confirmAction;
	}

	public void setConfirmAction(DialogAction confirmAction) {
		this.confirmAction = confirmAction;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowSelectBoxEvent(this);
	}
}
