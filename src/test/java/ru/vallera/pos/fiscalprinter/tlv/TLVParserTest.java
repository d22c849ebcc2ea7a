/*
 * Builds a fiscal-storage document as TLV records (low byte first), including a nested record that
 * holds one receipt position, and checks that TLVParser turns each tag into a typed value.
 * Integers come back as longs, the receipt type as a CheckType, CP866 text as a String, and the
 * nested record as a map of its own tags.
 */
package ru.vallera.pos.fiscalprinter.tlv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.utils.NotUniqueKeyMap;

/**
 * An FN document read by number is parsed from its TLV bytes into tags.
 */
class TLVParserTest {

	/**
	 * Encodes one record as a 2-byte tag, then a 2-byte value length, both low byte first, then
	 * the value; tag 1040 (0x0410) with a 4-byte value starts 10 04 04 00.
	 */
	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag & 0xFF);
		out.write(tag >> 8);
		out.write(value.length & 0xFF);
		out.write(value.length >> 8);
		out.writeBytes(value);
		return out.toByteArray();
	}

	@Test
	@SuppressWarnings("unchecked")
	void parsesReceiptTagsAndPositions() {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		doc.writeBytes(tlv(1040, new byte[] {0x2A, 0, 0, 0}));
		doc.writeBytes(tlv(1054, new byte[] {2}));
		// The bytes 0x10 0x27 read low byte first are 0x2710, the 10000 expected for TAG_1020
		// below.
		doc.writeBytes(tlv(1020, new byte[] {0x10, 0x27}));
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		item.writeBytes(tlv(1030, "Хлеб".getBytes(Charset.forName("CP866"))));
		// The expected 1500 is 0x05DC, the two bytes after the leading 3 read low byte first.
		item.writeBytes(tlv(1023, new byte[] {3, (byte) 0xDC, 0x05}));
		doc.writeBytes(tlv(1059, item.toByteArray()));

		NotUniqueKeyMap<FNTag, Object> data = new TLVParser().parse(doc.toByteArray());

		assertEquals(42L, data.getOnce(FNTag.TAG_1040));
		assertEquals(CheckType.INFLOW_REFUND, data.getOnce(FNTag.TAG_1054));
		assertEquals(10000L, data.getOnce(FNTag.TAG_1020));
		List<Object> items = data.get(FNTag.TAG_1059);
		NotUniqueKeyMap<FNTag, Object> position = (NotUniqueKeyMap<FNTag, Object>) items.get(0);
		assertEquals("Хлеб", position.getOnce(FNTag.TAG_1030));
		assertEquals(1500L, position.getOnce(FNTag.TAG_1023));
	}
}
