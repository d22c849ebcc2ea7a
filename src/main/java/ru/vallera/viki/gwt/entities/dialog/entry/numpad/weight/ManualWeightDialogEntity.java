/*
 * Hand-typed weight dialog. The entry base builds the task from the info and the numeric
 * accumulator, and this class adds the position's total price as a client property registered on
 * the same shadow. Both properties start at zero.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight;

import ru.vallera.viki.gwt.core.client.dto.PriceDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowManualWeightDialogTask;
import ru.vallera.viki.gwt.entities.VikiDoubleProperty;
import ru.vallera.viki.gwt.entities.VikiLongProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;

/**
 * Dialog of a weight (or count) typed by hand, with the sum of the position.
 */
public class ManualWeightDialogEntity extends AbstractEntryDialogEntity<ShowManualWeightDialogTask, PriceDialogInfo> {

	/**
	 * Weight as a double, starting at 0.0; callers read and change it through getWeight.
	 */
	private final VikiProperty<Double> weight = VikiDoubleProperty.of(0d);
	/**
	 * Sum of the position as a long, starting at 0.
	 */
	private final VikiProperty<Long> totalPrice = VikiLongProperty.of(0L);

	public ManualWeightDialogEntity(PriceDialogInfo info, NumericAccumulator accumulator) {
		super(info, accumulator);
	}

	@Override
	protected ShowManualWeightDialogTask getTaskInstance() {
		return new ShowManualWeightDialogTask();
	}

	@Override
	protected ShowManualWeightDialogTask generateTask(ShadowWithAccumulator shadow) {
		// The base fills the shared fields first; only then is the total price registered, on the
		// same shadow as those fields.
		ShowManualWeightDialogTask task = super.generateTask(shadow);
		task.setTotalPrice(shadow.registerClientProperty(totalPrice));
		return task;
	}

	public VikiProperty<Double> getWeight() {
		return weight;
	}

	public VikiProperty<Long> getTotalPrice() {
		return totalPrice;
	}
}
