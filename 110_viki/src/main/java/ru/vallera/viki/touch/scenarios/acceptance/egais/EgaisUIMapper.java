/*
 * Converts whether the waybill lets the user edit quantities and barcodes, and whether it requests
 * a waybill or NATTN, into the WaybillState set the UI shows.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.util.EnumSet;

import ru.vallera.viki.gwt.entities.acceptance.WaybillState;

public class EgaisUIMapper {

	public static EnumSet<WaybillState> calculateStates(boolean hasRealQuantity, boolean hasBarcodes) {
		return calculateStates(hasRealQuantity, hasBarcodes, false, false);

	}

	/**
	 * With neither barcodes nor quantity, the result is only DEFAULT and both request flags are
	 * ignored. requestNATTN suppresses CHANGE_BARCODE. Example: (true, true, false, true) gives
	 * CHANGE_QUANTITY and REQUEST_NATTN.
	 */
	public static EnumSet<WaybillState> calculateStates(boolean hasRealQuantity, boolean hasBarcodes, boolean requestWaybill, boolean requestNATTN) {
		boolean hasState = hasBarcodes || hasRealQuantity;
		if (!hasState) {
			return EnumSet.of(WaybillState.DEFAULT);
		}
		EnumSet<WaybillState> waybillStates = EnumSet.noneOf(WaybillState.class);
		if (hasBarcodes && !requestNATTN) {
			waybillStates.add(WaybillState.CHANGE_BARCODE);
		}
		if (hasRealQuantity) {
			waybillStates.add(WaybillState.CHANGE_QUANTITY);
		}
		if (requestWaybill) {
			waybillStates.add(WaybillState.REQUEST_WAYBILL);
		}
		if (requestNATTN) {
			waybillStates.add(WaybillState.REQUEST_NATTN);
		}
		return waybillStates;
	}
}
