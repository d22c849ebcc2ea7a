/*
 * Pairs a wizard page's GreetingPageInfo with a confirm and a decline action, and turns into a
 * GreetingPageEvent that gives this task to the views. Setters return the task, so both actions
 * can be chained after construction.
 */
package ru.vallera.viki.gwt.core.client.tasks.first_start;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.first_start.GreetingPageInfo;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start.GreetingPageEvent;

/**
 * Shows a page of the first start wizard with its confirm and decline buttons.
 */
public class GreetingPageTask extends Task<GreetingPageInfo> implements TaskWithGwtEvent {

	/**
	 * Either action stays null if its setter is never called.
	 */
	private DialogAction confirmAction;
	private DialogAction declineAction;

	public DialogAction getConfirmAction() {
		return confirmAction;
	}

	public GreetingPageTask setConfirmAction(DialogAction confirmAction) {
		this.confirmAction = confirmAction;
		return this;
	}

	public DialogAction getDeclineAction() {
		return declineAction;
	}

	public GreetingPageTask setDeclineAction(DialogAction declineAction) {
		this.declineAction = declineAction;
		return this;
	}

	/**
	 * Each call builds a new event around this task.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new GreetingPageEvent(this);
	}
}
