/*
 * UiBinder interface for VikiPurchaseSubtotal. GWT.create makes one binder instance, and create
 * builds the template and fills the owner's @UiField fields.
 */
package ru.vallera.viki.gwt.client.ui.purchase.subtotal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Widget;

interface VikiPurchaseSubtotalBinder extends UiBinder<Widget, VikiPurchaseSubtotal> {
	static final VikiPurchaseSubtotalBinder uiBinder = GWT.create(VikiPurchaseSubtotalBinder.class);

	public static Widget create(VikiPurchaseSubtotal table) {
		return uiBinder.createAndBindUi(table);
	}
}
