/*
 * Customer row of a purchase, kept as properties that createClientAction registers on the given
 * shadow, so later setter calls reach the client action. setAddress sets the caption and the
 * filled flag together. The constructor goes through the same setters, so the first state follows
 * the same rules as later updates.
 */
package ru.vallera.viki.gwt.entities.purchase;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.purchase.PurchaseAddCustomerAction;
import ru.vallera.viki.gwt.entities.ServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

/**
 * Customer item of the purchase. It shows the customer's address once one is set, else its title.
 */
public class PurchaseAddCustomerItem implements ServerAction<PurchaseAddCustomerAction> {

	/**
	 * Fallback caption, used whenever the address is blank.
	 */
	private final String title;
	/**
	 * Empty only until the constructor's call to setAddress fills it with the address or the
	 * title.
	 */
	private final VikiStringProperty caption = VikiStringProperty.of("");
	private final VikiStringProperty discount = VikiStringProperty.of("");
	/**
	 * Starts unset; the constructor then sets it to the icon passed in, even if that is null.
	 */
	private final VikiProperty<IconSkin> icon = new VikiProperty<>();
	private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);
	private final VikiBooleanProperty filled = VikiBooleanProperty.of(false);

	public PurchaseAddCustomerItem(String title, IconSkin icon, String address, String discount, boolean visible) {
		this.title = title;
		this.icon.set(icon);
		this.visible.set(visible);
		// For example, an address of "  " is blank, so the caption becomes the title and filled is
		// false; an address "A" becomes the caption and filled is true.
		setAddress(address).setDiscount(discount);
	}

	@Override
	public PurchaseAddCustomerAction createClientAction(Shadow shadow) {
		PurchaseAddCustomerAction action = new PurchaseAddCustomerAction();
		action.setCaption(shadow.registerClientProperty(caption));
		action.setDiscount(shadow.registerClientProperty(discount));
		action.setIcon(shadow.registerClientProperty(icon));
		action.setVisible(shadow.registerClientProperty(visible));
		action.setFilled(shadow.registerClientProperty(filled));
		return action;
	}

	public PurchaseAddCustomerItem setAddress(String address) {
		// isNotBlank treats null, "" and whitespace alike, so all three make the row show the
		// title.
		boolean has = StringUtils.isNotBlank(address);
		caption.set(has ? address : title);
		filled.set(has);
		return this;
	}

	public PurchaseAddCustomerItem setDiscount(String discount) {
		// trimToEmpty turns null into "" and " 5% " into "5%", so the discount is never null.
		this.discount.set(StringUtils.trimToEmpty(discount));
		return this;
	}

	public void setIconSkin(IconSkin skin) {
		icon.set(skin);
	}

	public void setVisible(boolean visible) {
		this.visible.set(visible);
	}
}
