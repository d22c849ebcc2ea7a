package ru.vallera.pos.bank.tlv;

/**
 * The tag of a BER-TLV data object, as its raw bytes.
 */
public class BerTag {

	private final byte[] bytes;

	public BerTag(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
