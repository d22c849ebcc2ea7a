/*
 * Subtotal row of a purchase, kept as caption, visibility and sum properties. createClientAction
 * registers each one on the shadow for the client action, and the setters change them afterwards.
 */
package ru.vallera.viki.gwt.entities.purchase;

import ru.vallera.viki.gwt.core.client.purchase.PurchaseSubtotalAction;
import ru.vallera.viki.gwt.entities.ServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiLongProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

/**
 * Subtotal row of the purchase (sum, discount, prepayment, total...): caption, visibility and sum.
 */
public class PurchaseSubtotalItem implements ServerAction<PurchaseSubtotalAction> {

	private final VikiStringProperty caption = VikiStringProperty.of("");
	private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);
	/**
	 * Starts at 0; the constructor and setSum take a boxed Long, and the value passed, null
	 * included, goes into the property as it is.
	 */
	private final VikiLongProperty sum = VikiLongProperty.of(0L);

	public PurchaseSubtotalItem(String caption, boolean visible, Long sum) {
		this.caption.set(caption);
		this.visible.set(visible);
		this.sum.set(sum);
	}

	@Override
	public PurchaseSubtotalAction createClientAction(Shadow shadow) {
		// A new client action is made for each call, and every one registers the same three
		// properties.
		PurchaseSubtotalAction action = new PurchaseSubtotalAction();
		action.setCaption(shadow.registerClientProperty(caption));
		action.setVisible(shadow.registerClientProperty(visible));
		action.setSum(shadow.registerClientProperty(sum));
		return action;
	}

	public void setCaption(String caption) {
		this.caption.set(caption);
	}

	public void setVisible(boolean visible) {
		this.visible.set(visible);
	}

	public void setSum(Long sum) {
		this.sum.set(sum);
	}
}
