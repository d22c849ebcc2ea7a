package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowInputDialogEvent;

/**
 * Shows a dialog with one text input: the text of why the input is refused, and the show/hide
 * action of a password input (null: plain input).
 */
public class ShowInputDialogTask extends AbstractEntryTask<InputDialogInfo> {

	private VikiClientProperty<String> forbidden;
	private DialogAction hideAction;

	public VikiClientProperty<String> getForbidden() {
		return forbidden;
	}

	public void setForbidden(VikiClientProperty<String> forbidden) {
		this.forbidden = forbidden;
	}

	public DialogAction getHideAction() {
		return hideAction;
	}

	public void setHideAction(DialogAction hideAction) {
		this.hideAction = hideAction;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowInputDialogEvent(this);
	}
}
