/*
 * Extends the numeric dialog task with what a weighing dialog needs: five client properties and
 * the tare and zero button actions, all set from outside through plain setters. createGwtEvent
 * wraps the whole task in a ShowScalesWeightDialogEvent, and the view reads these fields from the
 * task it receives.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.dto.ScalesDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowScalesWeightDialogEvent;

/**
 * Shows the dialog of a weight read from the scales: the position sum, the tare and zero marks and buttons, a hint and a picture.
 */
public class ShowScalesWeightDialogTask extends ShowBaseNumericDialogTask<ScalesDialogInfo> {

	/**
	 * Only references are stored; any property or action not set before the event is created stays
	 * null for whoever reads the task.
	 */
	private VikiClientProperty<Long> totalPrice;
	private VikiClientProperty<Boolean> tare;
	private VikiClientProperty<Boolean> zero;
	private VikiClientProperty<String> hint;
	private VikiClientProperty<String> image;
	/**
	 * Action for the tare button, kept apart from the tare flag property above.
	 */
	private DialogAction tareAction;
	private DialogAction zeroAction;

	public VikiClientProperty<Long> getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(VikiClientProperty<Long> totalPrice) {
		this.totalPrice = totalPrice;
	}

	public VikiClientProperty<Boolean> getTare() {
		return tare;
	}

	public void setTare(VikiClientProperty<Boolean> tare) {
		this.tare = tare;
	}

	public VikiClientProperty<Boolean> getZero() {
		return zero;
	}

	public void setZero(VikiClientProperty<Boolean> zero) {
		this.zero = zero;
	}

	public VikiClientProperty<String> getHint() {
		return hint;
	}

	public void setHint(VikiClientProperty<String> hint) {
		this.hint = hint;
	}

	public VikiClientProperty<String> getImage() {
		return image;
	}

	public void setImage(VikiClientProperty<String> image) {
		this.image = image;
	}

	public DialogAction getTareAction() {
		return tareAction;
	}

	public void setTareAction(DialogAction tareAction) {
		this.tareAction = tareAction;
	}

	public DialogAction getZeroAction() {
		return zeroAction;
	}

	public void setZeroAction(DialogAction zeroAction) {
		this.zeroAction = zeroAction;
	}

	/**
	 * A new event is built on each call; all of them point at this same task.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new ShowScalesWeightDialogEvent(this);
	}
}
