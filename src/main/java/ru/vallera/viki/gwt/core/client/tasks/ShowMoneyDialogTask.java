/*
 * Adds only the event to the shared numeric dialog task: createGwtEvent wraps this task in a new
 * ShowMoneyDialogEvent, so money-dialog handlers receive it with its BaseNumericInfo.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMoneyDialogEvent;

/**
 * Shows the dialog of a sum of money.
 */
public class ShowMoneyDialogTask extends ShowBaseNumericDialogTask<BaseNumericInfo> {

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowMoneyDialogEvent(this);
	}
}
