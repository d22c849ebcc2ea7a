/*
 * Numpad dialog for the counted quantity of a document position. It hands its info and numeric
 * accumulator to the shared entry dialog base, and only picks the task type that the base fills
 * and sends.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.numpad.acceptance;

import ru.vallera.viki.gwt.core.client.dto.RealQuantityInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowRealQuantityDialogTask;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;

/**
 * Dialog of the real (counted) quantity of a document position.
 */
public class RealQuantityDialogEntity extends AbstractEntryDialogEntity<ShowRealQuantityDialogTask, RealQuantityInfo> {

	public RealQuantityDialogEntity(RealQuantityInfo info, NumericAccumulator accumulator) {
		super(info, accumulator);
	}

	/**
	 * The base calls this for a task to fill, and each call returns a new, empty task.
	 */
	@Override
	protected ShowRealQuantityDialogTask getTaskInstance() {
		return new ShowRealQuantityDialogTask();
	}
}
