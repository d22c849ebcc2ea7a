/*
 * Numeric entry dialog for a weight typed by hand, built on ShowBaseNumericDialogTask with
 * PriceDialogInfo. Beyond that it adds only the position total as a Long property, and it is
 * dispatched as a ShowManualWeightDialogEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.dto.PriceDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowManualWeightDialogEvent;

/**
 * Shows the dialog of a weight typed by hand, with the position sum.
 */
public class ShowManualWeightDialogTask extends ShowBaseNumericDialogTask<PriceDialogInfo> {

	/**
	 * As a property, the total carries the entity and property ids that address later value
	 * events, so it can change while the dialog is open. Being boxed, it can be null.
	 */
	private VikiClientProperty<Long> totalPrice;

	public VikiClientProperty<Long> getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(VikiClientProperty<Long> totalPrice) {
		this.totalPrice = totalPrice;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowManualWeightDialogEvent(this);
	}
}
