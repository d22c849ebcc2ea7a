/*
 * Carries the data for starting a purchase screen: the positions, their totals, a string of
 * purchase actions, customer and card details, two icons and several entity strings, plus a defer
 * flag. It extends Info, and every setter returns the same instance, so a builder can chain the
 * calls in any order. The only logic here is the empty-list fallback in getPositions.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.util.ArrayList;
import java.util.List;

public class PurchaseInitInfo extends Info {

	private String purchaseActions;
	private PurchaseTotals totals;
	private boolean defer;
	private IconSkin customerIcon;
	private IconSkin activateCardIcon;
	/**
	 * May stay null; getPositions covers that case.
	 */
	private List<Position> positions;
	private boolean hasCard;
	private String customerAddress;
	private String customerDiscount;
	private String legalEntity;
	private String additionalRequisite;
	private String paymentAgentEntity;

	public String getCustomerAddress() {
		return customerAddress;
	}

	public PurchaseInitInfo setCustomerAddress(String customerAddress) {
		this.customerAddress = customerAddress;
		return this;
	}

	public String getCustomerDiscount() {
		return customerDiscount;
	}

	public PurchaseInitInfo setCustomerDiscount(String customerDiscount) {
		this.customerDiscount = customerDiscount;
		return this;
	}

	/**
	 * When no list has been set, each call returns a fresh empty ArrayList, so callers never see
	 * null. Elements added to that returned list are not stored, so use setPositions to keep a
	 * list.
	 */
	public List<Position> getPositions() {
		return positions == null ? new ArrayList<Position>() : positions;
	}

	public PurchaseInitInfo setPositions(List<Position> positions) {
		this.positions = positions;
		return this;
	}

	/**
	 * Named hasCard rather than isHasCard; it returns the plain field, which is false until
	 * setHasCard(true) is called.
	 */
	public boolean hasCard() {
		return hasCard;
	}

	public PurchaseInitInfo setHasCard(boolean hasCard) {
		this.hasCard = hasCard;
		return this;
	}

	public String getPurchaseActions() {
		return purchaseActions;
	}

	/**
	 * Stores the actions as one string exactly as given; nothing here parses it.
	 */
	public PurchaseInitInfo setPurchaseActions(String actions) {
		this.purchaseActions = actions;
		return this;
	}

	public PurchaseTotals getTotals() {
		return totals;
	}

	public PurchaseInitInfo setTotals(PurchaseTotals totals) {
		this.totals = totals;
		return this;
	}

	public boolean isDefer() {
		return defer;
	}

	public PurchaseInitInfo setDefer(boolean defer) {
		this.defer = defer;
		return this;
	}

	public IconSkin getCustomerIcon() {
		return customerIcon;
	}

	public PurchaseInitInfo setCustomerIcon(IconSkin customerIcon) {
		this.customerIcon = customerIcon;
		return this;
	}

	public IconSkin getActivateCardIcon() {
		return activateCardIcon;
	}

	public PurchaseInitInfo setActivateCardIcon(IconSkin activateCardIcon) {
		this.activateCardIcon = activateCardIcon;
		return this;
	}

	public String getLegalEntity() {
		return legalEntity;
	}

	public PurchaseInitInfo setLegalEntity(String legalEntity) {
		this.legalEntity = legalEntity;
		return this;
	}

	public String getAdditionalRequisite() {
		return additionalRequisite;
	}

	public PurchaseInitInfo setAdditionalRequisite(String additionalRequisite) {
		this.additionalRequisite = additionalRequisite;
		return this;
	}

	public String getPaymentAgentEntity() {
		return paymentAgentEntity;
	}

	public PurchaseInitInfo setPaymentAgentEntity(String paymentAgentEntity) {
		this.paymentAgentEntity = paymentAgentEntity;
		return this;
	}
}
