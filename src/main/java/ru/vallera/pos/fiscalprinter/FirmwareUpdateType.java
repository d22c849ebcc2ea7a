package ru.vallera.pos.fiscalprinter;

/**
 * Firmware the device can update over the network, with the number of its update request. No caller
 * names one yet.
 */
public enum FirmwareUpdateType {
	;

	private int requestNumber;

	public int getRequestNumber() {
		return requestNumber;
	}
}
