package ru.vallera.viki.factory.data;

/**
 * Request of an activation key for a device: its part number and serial number.
 */
public class KeyActivationRequest {
	private final String partNumber;
	private final String serialNumber;

	public KeyActivationRequest(String partNumber, String serialNumber) {
		this.partNumber = partNumber;
		this.serialNumber = serialNumber;
	}
}
