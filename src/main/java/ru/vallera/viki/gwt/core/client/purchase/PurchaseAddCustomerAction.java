/*
 * Customer item of the purchase, held as five VikiClientProperty values: caption, discount, icon,
 * visibility and whether a customer is set. It implements Action directly instead of extending
 * BaseAction. Its setters return nothing, so unlike MenuAction they cannot be chained.
 */
package ru.vallera.viki.gwt.core.client.purchase;

import ru.vallera.viki.gwt.core.client.dialogs.base.Action;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Client side of the customer item of the purchase: caption, discount, icon, visibility and whether a
 * customer is set.
 */
public class PurchaseAddCustomerAction implements Action {

	/**
	 * Discount is a String property, so the text arrives already formed and this class does no
	 * formatting.
	 */
	private VikiClientProperty<String> caption;
	private VikiClientProperty<String> discount;
	private VikiClientProperty<IconSkin> icon;
	/**
	 * Visibility and filled are boxed Boolean values, so they can also be null, not only true or
	 * false.
	 */
	private VikiClientProperty<Boolean> visible;
	private VikiClientProperty<Boolean> filled;

	public VikiClientProperty<String> getCaption() {
		return caption;
	}

	/**
	 * Each setter stores the given property object itself, so later changes to its value are seen
	 * through this item.
	 */
	public void setCaption(VikiClientProperty<String> caption) {
		this.caption = caption;
	}

	public VikiClientProperty<String> getDiscount() {
		return discount;
	}

	public void setDiscount(VikiClientProperty<String> discount) {
		this.discount = discount;
	}

	public VikiClientProperty<IconSkin> getIcon() {
		return icon;
	}

	public void setIcon(VikiClientProperty<IconSkin> icon) {
		this.icon = icon;
	}

	public VikiClientProperty<Boolean> getVisible() {
		return visible;
	}

	public void setVisible(VikiClientProperty<Boolean> visible) {
		this.visible = visible;
	}

	public VikiClientProperty<Boolean> getFilled() {
		return filled;
	}

	public void setFilled(VikiClientProperty<Boolean> filled) {
		this.filled = filled;
	}
}
