/*
 * Shows a subtotal row from a UiBinder template that fills the caption label, currency sum and
 * root panel. bindAction ties the caption, the root's visibility and the sum to a
 * PurchaseSubtotalAction. setSum and setTotal set the value or a flag directly, without a bound
 * action.
 */
package ru.vallera.viki.gwt.client.ui.purchase.subtotal;

import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.composite.VikiCurrency;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.purchase.PurchaseSubtotalAction;

public class VikiPurchaseSubtotal extends Composite{


	@UiField
	MaterialLabel name;
	@UiField
	VikiCurrency sum;
	@UiField
	MaterialPanel root;

	@UiConstructor
	public VikiPurchaseSubtotal() {
		initWidget(VikiPurchaseSubtotalBinder.create(this));
	}

	public void bindAction(PurchaseSubtotalAction totalAction){
		PropertyRegistrator.registerTextProperty(name, totalAction.getCaption());
		PropertyRegistrator.registerVisibleProperty(root, totalAction.getVisible());
		// Each new value of the sum property is passed to the currency widget's setValue.
		PropertyRegistrator.registerProperty(totalAction.getSum(), sum::setValue);
	}

	/**
	 * Passes the flag to GwtUtils, which writes it as the "total" attribute of this widget's
	 * element.
	 */
	public void setTotal(Boolean total) {
		GwtUtils.setAttribute(this.getElement(), "total", total);
	}

	public void setSum(long sum) {
		this.sum.setValue(sum);
	}
}
