/*
 * Parses the key=value pairs of a receipt QR string, separated by ampersands, into its time, sum,
 * fiscal storage number, document number and fiscal sign, and checks which strings count as a
 * valid code.
 */
package ru.vallera.pos.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * The receipt QR code by which a purchase is searched.
 */
class QRCodeParserTest {

	@Test
	void receiptQrIsReadInAnyOrderWithOrWithoutSeconds() {
		QRCodeParser qr = QRCodeParser.parse("fn=9282440300123456&t=20240131T145207&s=1234.50&i=77&fp=3524667891&n=1");
		assertTrue(qr.isValid());
		assertEquals(LocalDateTime.of(2024, 1, 31, 14, 52, 7), qr.getTime());
		assertEquals(new BigDecimal("1234.50"), qr.getSum());
		assertEquals("9282440300123456", qr.getFnNumber());
		assertEquals(77L, qr.getFdNumber());
		assertEquals("3524667891", qr.getFp());
		// The time field may omit seconds: 20240131T1452 becomes 14:52 with zero seconds.
		assertEquals(LocalDateTime.of(2024, 1, 31, 14, 52), QRCodeParser.parse("t=20240131T1452&s=1&fn=1&i=1&fp=1&n=1").getTime());
	}

	@Test
	void numberWithoutFiscalSignOrTimeIsNoQr() {
		// Every field but fp is present here, yet the code is invalid; a bare sum such as 123.45
		// is invalid too.
		assertFalse(QRCodeParser.parse("t=20240131T1452&s=1&fn=1&i=1&n=1").isValid());
		assertFalse(QRCodeParser.parse("123.45").isValid());
	}
}
