/*
 * Checks ParsedExciseBarcode.of on four inputs: a GS1 DataMatrix code, a pack code, a DataMatrix
 * code whose GTIN check digit is wrong, and a plain 13-digit EAN.
 */
package ru.cynelin.edo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParsedExciseBarcodeTest {

	@Test
	void parsesDataMatrixMarkingCode() {
		ParsedExciseBarcode code = ParsedExciseBarcode.of("010290002280707721jWmuv,MXHcJS2\u001d91EE06\u001d92HEVsE8+ktRM9FFzBigaMxSz4x0xj3Qw0gJTWVJJHEBo=");

		assertEquals(MarkCodeType.DataMatrix, code.getMarkCodeType());
		assertTrue(code.isShoes());
		// The 14-digit GTIN after "01" is 02900022807077, and dropping its leading zero gives the
		// 13-digit EAN.
		assertEquals("2900022807077", code.getEan());
		assertEquals("jWmuv,MXHcJS2", code.getSerial());
		assertEquals("010290002280707721jWmuv,MXHcJS2", code.getCheckString());
		assertTrue(code.isValid());
	}

	@Test
	void parsesTobaccoPackCode() {
		ParsedExciseBarcode code = ParsedExciseBarcode.of("046062030981874(<SCrqAAAAXYZ1");

		assertTrue(code.isBox());
		assertEquals("4606203098187", code.getEan());
		assertEquals("4(<SCrq", code.getSerial());
		assertTrue(code.isValid());
	}

	@Test
	void wrongCheckDigitMakesCodeInvalid() {
		// This is the first code with the GTIN's last digit changed from 7 to 8. The check digit
		// then fails, the EAN comes back empty and the code is invalid.
		ParsedExciseBarcode code = ParsedExciseBarcode.of("010290002280707821jWmuv,MXHcJS2\u001d91EE06");

		assertEquals("", code.getEan());
		assertFalse(code.isValid());
	}

	@Test
	void plainEanIsNotSerial() {
		ParsedExciseBarcode code = ParsedExciseBarcode.of("2400000000013");

		// Thirteen plain digits are read as EAN13, a type whose isSerial is false.
		assertEquals(MarkCodeType.EAN13, code.getMarkCodeType());
		assertFalse(code.getMarkCodeType().isSerial());
	}
}
