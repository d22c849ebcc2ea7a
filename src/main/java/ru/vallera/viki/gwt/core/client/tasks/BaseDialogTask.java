package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * Task that shows a dialog: its close action (null: none).
 */
public abstract class BaseDialogTask<I extends Info> extends Task<I> implements TaskWithGwtEvent {

	private DialogAction closeAction;

	public DialogAction getCloseAction() {
		return closeAction;
	}

	public void setCloseAction(DialogAction closeAction) {
		this.closeAction = closeAction;
	}
}
