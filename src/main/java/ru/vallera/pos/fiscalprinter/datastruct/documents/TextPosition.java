package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * Where a barcode's text is printed; the packet data is the printers' code.
 */
public enum TextPosition {
	NONE_TEXT(0),
	TOP_TEXT(1),
	BOTTOM_TEXT(2),
	TOP_AND_BOTTOM_TEXT(3);

	private final int packetData;

	TextPosition(int packetData) {
		this.packetData = packetData;
	}

	public int getPacketData() {
		return packetData;
	}
}
