/*
 * Subtotal row of the purchase, made of three VikiClientProperty references with plain void
 * getters and setters.
 */
package ru.vallera.viki.gwt.core.client.purchase;

import ru.vallera.viki.gwt.core.client.dialogs.base.Action;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Client side of a subtotal row of the purchase: caption, visibility and sum.
 */
public class PurchaseSubtotalAction implements Action {

	private VikiClientProperty<String> caption;
	private VikiClientProperty<Boolean> visible;
	/**
	 * The sum is a boxed Long property value, so it can be null. This class neither formats nor
	 * checks it.
	 */
	private VikiClientProperty<Long> sum;

	public VikiClientProperty<String> getCaption() {
		return caption;
	}

	public void setCaption(VikiClientProperty<String> caption) {
		this.caption = caption;
	}

	public VikiClientProperty<Boolean> getVisible() {
		return visible;
	}

	public void setVisible(VikiClientProperty<Boolean> visible) {
		this.visible = visible;
	}

	public VikiClientProperty<Long> getSum() {
		return sum;
	}

	public void setSum(VikiClientProperty<Long> sum) {
		this.sum = sum;
	}
}
