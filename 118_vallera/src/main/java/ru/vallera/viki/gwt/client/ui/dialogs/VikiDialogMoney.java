/*
 * Money-entry variant of the numeric dialog that replaces the close control with a footer cancel
 * button driven by the task's close action.
 */
package ru.vallera.viki.gwt.client.ui.dialogs;

import com.google.gwt.dom.client.Style;

import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogNumeric;
import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowMoneyDialogTask;

public class VikiDialogMoney extends VikiDialogNumeric<ShowMoneyDialogTask, BaseNumericInfo> {
	private VikiButton cancelButton;

	public VikiDialogMoney(ShowMoneyDialogTask task) {
		super(task);
	}

	@Override
	protected void stylize() {
		super.stylize();
		addStyleName("cash-operation");
	}

	@Override
	protected void construct() {
		super.construct();
		// HIDDEN makes the close control invisible while keeping its layout space.
		close.setVisibility(Style.Visibility.HIDDEN);
		cancelButton = VikiButton.build(task.getCloseAction());
		cancelButton.setShadow(1);

		// Index 0 puts the cancel button before any buttons the base footer already holds.
		footer.insert(cancelButton, 0);
	}

	@Override
	protected void registerProperties(final ShowMoneyDialogTask task) {
		super.registerProperties(task);
		// Requires a non-null close action; its enabled state and handler are bound here, after
		// construct has created cancelButton.
		PropertyRegistrator.registerEnabledProperty(cancelButton, task.getCloseAction().getEnabled());
		addHandler(cancelButton, task.getCloseAction());
	}
}
