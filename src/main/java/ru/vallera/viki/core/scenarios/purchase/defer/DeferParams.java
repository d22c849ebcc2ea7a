/*
 * Immutable pair of a ModeScenario and a PurchaseEntity. Both are given once in the constructor
 * and read back unchanged by the getters. MakeDeferScenario takes this type as its argument, so
 * the return mode goes to runWith together with the purchase.
 */
package ru.vallera.viki.core.scenarios.purchase.defer;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.ModeScenario;

/**
 * The purchase to defer and the mode to return to afterwards.
 */
public class DeferParams {
	private final ModeScenario returnScenario;
	private final PurchaseEntity purchase;

	public DeferParams(ModeScenario returnScenario, PurchaseEntity purchase) {
		this.returnScenario = returnScenario;
		this.purchase = purchase;
	}

	public ModeScenario getReturnScenario() {
		return returnScenario;
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}
}
