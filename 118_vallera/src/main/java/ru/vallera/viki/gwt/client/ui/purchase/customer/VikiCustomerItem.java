/*
 * Shows one clickable customer row: an optional icon at child index 0, then a holder with the name
 * and discount labels. bindAction ties the row's visibility, both labels and the icon to the
 * properties of a PurchaseAddCustomerAction. When the icon property changes, the old icon is
 * removed from index 0 and the new one is inserted there.
 */
package ru.vallera.viki.gwt.client.ui.purchase.customer;

import com.google.gwt.dom.client.Document;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.Label;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.purchase.PurchaseAddCustomerAction;

public class VikiCustomerItem extends MaterialWidget{

	private IconSkin userIcon;
	private Label name, discount;

	@UiConstructor
	public VikiCustomerItem() {
		super(Document.get().createDivElement());
		construct();
		setWaves(WavesType.DEFAULT);
	}

	public void bindAction(PurchaseAddCustomerAction customerAction){
		PropertyRegistrator.registerVisibleProperty(this, customerAction.getVisible());
		PropertyRegistrator.registerTextProperty(name, customerAction.getCaption());
		PropertyRegistrator.registerTextProperty(discount, customerAction.getDiscount());
		// On an icon change, index 0 is removed only when an icon was tracked, so a row that had
		// no icon does not lose its name/discount holder before the new icon is inserted at index
		// 0.
		PropertyRegistrator.registerProperty(customerAction.getIcon(),(e)->{
			if(userIcon != null)
				remove(0);
			userIcon = (IconSkin) e;
			addIcon();
		});
		userIcon = customerAction.getIcon().getValue();
	}

	private void construct(){
		name = new Label();
		discount = new Label();
		// construct runs from the constructor while userIcon is still null, so this call inserts
		// nothing at build time.
		addIcon();
		Div customerHolder = new Div();
		customerHolder.add(name);
		customerHolder.add(discount);
		add(customerHolder);
		name.setStyleName("name");
		discount.setStyleName("discount");
	}

	/**
	 * Insertion at index 0 puts the icon before the holder; a null icon leaves the children
	 * untouched.
	 */
	private void addIcon(){
		if(userIcon != null){
			insert(userIcon.asWidget(),0);
		}
	}
}
