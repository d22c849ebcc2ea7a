package ru.vallera.pos.egais;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A box of a waybill position (format 3): its number (the box barcode) and the excise marks in it.
 */
public class EgaisWayBillPositionBox implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String boxNumber;
	private final List<String> exciseBarcodes = new ArrayList<>();

	public EgaisWayBillPositionBox(String boxNumber, List<String> exciseBarcodes) {
		this.boxNumber = boxNumber;
		this.exciseBarcodes.addAll(exciseBarcodes);
	}

	public String getBoxNumber() {
		return boxNumber;
	}

	public List<String> getExciseBarcodes() {
		return exciseBarcodes;
	}
}
