/*
 * Numpad dialog for a number such as a price or a volume. It hands its info and numeric
 * accumulator to the entry dialog base, and only chooses the price dialog task type that the base
 * fills.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.numpad.price;

import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowPriceDialogTask;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;

/**
 * Dialog of a number (price, volume...) typed on the numpad.
 */
public class BaseNumericDialogEntity extends AbstractEntryDialogEntity<ShowPriceDialogTask, BaseNumericInfo> {

	public BaseNumericDialogEntity(BaseNumericInfo info, NumericAccumulator accumulator) {
		super(info, accumulator);
	}

	/**
	 * Each call returns a new, empty task, which the base then fills from the info and the
	 * accumulator.
	 */
	@Override
	protected ShowPriceDialogTask getTaskInstance() {
		return new ShowPriceDialogTask();
	}
}
