/*
 * Holds TLV data tag numbers, each stored once as a two-byte code with the low byte first.
 */
package ru.vallera.pos.fiscalprinter.shtrih.auxiliary;

import java.nio.ByteBuffer;

public enum TLVDataCommandTags {

	CORRECTION_RECEIPT_REASON(1177),
	CORRECTION_RECEIPT_DATE(1178),
	CORRECTION_RECEIPT_DOC_NUMBER(1179),
	CASHIER_INN(1203);
	
	private byte[] code;
			
	private TLVDataCommandTags(final int number) {
		// Little-endian split: 1203 is 0x04B3, so the code is {0xB3, 0x04}.
		this.code = ByteBuffer.allocate(2).put((byte) (number & 0xFF)).put((byte) (number  >>> 8)).array();
	}
	
	public byte[] getCode() {
		return this.code;
	}
}
