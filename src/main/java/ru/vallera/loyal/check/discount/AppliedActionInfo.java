/*
 * Records one action applied to a purchase: its guid, name and type, and the cards it was applied
 * by; Purchase finds these records by actionGuid.
 */
package ru.vallera.loyal.check.discount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.discounts.ActionType;
import ru.vallera.loyal.check.CardInfo;

/**
 * An action applied to the purchase and the cards it was applied by.
 */
public class AppliedActionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String actionGuid;
	private String actionName;
	private ActionType actionType;
	/**
	 * Purchase.clone shares these records, so cards added here are seen by the original purchase
	 * and all its copies.
	 */
	private List<CardInfo> appliedCards = new ArrayList<>();

	public AppliedActionInfo() {
	}

	/**
	 * Starts the card list with the given card; further cards are added through the live list from
	 * getAppliedCards.
	 */
	public AppliedActionInfo(String actionGuid, CardInfo appliedCard) {
		this.actionGuid = actionGuid;
		appliedCards.add(appliedCard);
	}

	public String getActionGuid() {
		return actionGuid;
	}

	public void setActionGuid(String actionGuid) {
		this.actionGuid = actionGuid;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public List<CardInfo> getAppliedCards() {
		return appliedCards;
	}
}
