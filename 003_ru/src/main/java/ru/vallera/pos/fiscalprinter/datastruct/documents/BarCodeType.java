/*
 * Lists the supported symbologies, each paired with a packetData code and a mercuryType code; UPCA
 * and UPCE carry -1 as their mercuryType.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

public enum BarCodeType {
	UPCA(0, -1), UPCE(1, -1), EAN13(2, 2), EAN8(3, 1), Code39(4, 3), QR(8, 4);

	private final long packetData;
	private final int mercuryType;

	BarCodeType(long packetData, int mercuryType) {
		this.packetData = packetData;
		this.mercuryType = mercuryType;
	}

	public long getPacketData() {
		return packetData;
	}

	public int getMercuryType() {
		return mercuryType;
	}
}
