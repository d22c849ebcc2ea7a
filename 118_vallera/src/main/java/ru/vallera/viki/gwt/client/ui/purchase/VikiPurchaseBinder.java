/*
 * A UiBinder interface that builds the purchase template and fills the @UiField members and
 * @UiHandler methods of the given VikiPurchase.
 */
package ru.vallera.viki.gwt.client.ui.purchase;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Widget;

interface VikiPurchaseBinder extends UiBinder<Widget, VikiPurchase> {

	VikiPurchaseBinder uiBinder = GWT.create(VikiPurchaseBinder.class);

	static Widget create(VikiPurchase vikiPurchase) {
		return uiBinder.createAndBindUi(vikiPurchase);
	}

}
