/*
 * Dialog for a weight read from the scales. The entry base builds the common task, and
 * generateTask adds the sum, the tare and zero marks, the hint, the picture and the tare and zero
 * button actions, all registered on the same shadow. Later calls to setHint, setImage and the
 * property setters change those registered properties. An action set after the task is generated
 * is not in that task, because registerAction has already been called with the earlier value.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight;

import ru.vallera.viki.gwt.core.client.dto.ScalesDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowScalesWeightDialogTask;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiDoubleProperty;
import ru.vallera.viki.gwt.entities.VikiLongProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.ScalesAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Dialog of a weight read from the scales: the weight, the position sum, the tare and zero marks
 * with their buttons, a hint and a picture.
 */
public class ScalesWeightDialogEntity extends AbstractEntryDialogEntity<ShowScalesWeightDialogTask, ScalesDialogInfo> {

	/**
	 * The same object that goes to the base, kept here with its ScalesAccumulator type so that
	 * getAccumulator can return it without a cast.
	 */
	private final ScalesAccumulator accumulator;
	private final VikiProperty<Double> weight = VikiDoubleProperty.of(0d);
	private final VikiProperty<Long> totalPrice = VikiLongProperty.of(0L);
	/**
	 * The tare and zero marks both start as false.
	 */
	private final VikiBooleanProperty tare = VikiBooleanProperty.of(false);
	private final VikiBooleanProperty zero = VikiBooleanProperty.of(false);
	/**
	 * The hint and the picture name both start empty until setHint or setImage is called.
	 */
	private final VikiStringProperty hint = VikiStringProperty.empty();
	private final VikiStringProperty image = VikiStringProperty.empty();
	/**
	 * Each action stays null until its setter is called, and while it is null the matching
	 * set...Enabled method does nothing.
	 */
	private DialogServerAction tareAction;
	private DialogServerAction zeroAction;

	public ScalesWeightDialogEntity(ScalesDialogInfo info, ScalesAccumulator accumulator) {
		super(info, accumulator);
		this.accumulator = accumulator;
	}

	@Override
	protected ShowScalesWeightDialogTask getTaskInstance() {
		return new ShowScalesWeightDialogTask();
	}

	@Override
	protected ShowScalesWeightDialogTask generateTask(ShadowWithAccumulator shadow) {
		// The base's fields are filled first; every property and action below is then registered
		// on that same shadow.
		ShowScalesWeightDialogTask task = super.generateTask(shadow);
		task.setTotalPrice(shadow.registerClientProperty(totalPrice));
		task.setTare(shadow.registerClientProperty(tare));
		task.setZero(shadow.registerClientProperty(zero));
		task.setHint(shadow.registerClientProperty(hint));
		task.setImage(shadow.registerClientProperty(image));
		// Passes the tareAction field as it is at this moment, which may still be null.
		task.setTareAction(shadow.registerAction(tareAction));
		task.setZeroAction(shadow.registerAction(zeroAction));
		return task;
	}

	public ScalesAccumulator getAccumulator() {
		return accumulator;
	}

	public VikiProperty<Double> getWeightProperty() {
		return weight;
	}

	public VikiProperty<Long> getTotalPriceProperty() {
		return totalPrice;
	}

	public VikiProperty<Boolean> getTareProperty() {
		return tare;
	}

	public VikiProperty<Boolean> getZeroProperty() {
		return zero;
	}

	public void setTareAction(DialogServerAction tareAction) {
		this.tareAction = tareAction;
	}

	public void setZeroAction(DialogServerAction zeroAction) {
		this.zeroAction = zeroAction;
	}

	public void setHint(String text) {
		hint.set(text);
	}

	/**
	 * The picture by its name (e.g. "scales", "scales_empty", "scales_error").
	 */
	public void setImage(String name) {
		image.set(name);
	}

	/**
	 * Enables or disables the button through the action object itself, so the change applies to
	 * the action already registered in the task.
	 */
	public void setTareEnabled(boolean enabled) {
		if (tareAction != null) {
			tareAction.setEnabled(enabled);
		}
	}

	public void setZeroEnabled(boolean enabled) {
		if (zeroAction != null) {
			zeroAction.setEnabled(enabled);
		}
	}
}
