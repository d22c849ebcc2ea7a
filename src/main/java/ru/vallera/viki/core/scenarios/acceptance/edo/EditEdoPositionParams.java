/*
 * Pairs an EdoWayBill with an EdoWayBillPosition in final fields set once by the constructor and
 * read through getters. EdoEditPositionScenario takes it as its parameter type, and neither value
 * is checked for null.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;

/**
 * A waybill position to edit, with its waybill.
 */
public class EditEdoPositionParams {
	private final EdoWayBill wayBill;
	private final EdoWayBillPosition position;

	public EditEdoPositionParams(EdoWayBill wayBill, EdoWayBillPosition position) {
		this.wayBill = wayBill;
		this.position = position;
	}

	public EdoWayBill getWayBill() {
		return wayBill;
	}

	public EdoWayBillPosition getPosition() {
		return position;
	}
}
