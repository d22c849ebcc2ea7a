/*
 * Checks that a registration number built from a fixed INN and factory number equals a known
 * value, and that the validator accepts it only for its own device.
 */
package ru.vallera.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KktRegNumberUtilsTest {

	/**
	 * Both constants feed the check digits, so changing either one changes the expected number.
	 */
	private static final String INN = "7802870820";
	private static final String FACTORY = "00106209252214";

	/** Check digits: CRC-16/CCITT (init 0xFFFF) of "0000000001" + INN to 12 + factory number to 20, as 6 digits. */
	@Test
	void generatesCashNumberWithCrcCheckDigits() {
		assertEquals("0000 0000 0106 3554", KktRegNumberUtils.generateRegNumber("1", INN, FACTORY));
	}

	@Test
	void acceptsItsOwnNumberAndRejectsItForAnotherDevice() {
		String regNumber = KktRegNumberUtils.generateRegNumber("1", INN, FACTORY);

		assertTrue(KktRegNumberUtils.isRegNumberValid(regNumber, INN, FACTORY));
		// The same number is rejected for a different factory number.
		assertFalse(KktRegNumberUtils.isRegNumberValid(regNumber, INN, "00106107123814"));
		// The generated number without spaces and with its last digit changed must fail.
		assertFalse(KktRegNumberUtils.isRegNumberValid("0000000001063555", INN, FACTORY));
	}
}
