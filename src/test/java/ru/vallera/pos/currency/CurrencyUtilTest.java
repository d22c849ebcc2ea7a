/*
 * Checks CurrencyUtil's arithmetic and text output, with sums in kopecks and quantities in
 * thousandths.
 */
package ru.vallera.pos.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Money in kopecks, quantities in thousandths.
 */
class CurrencyUtilTest {

	@Test
	void positionSumsAreRoundedToKopecks() {
		// 1999 × 1500 / 1000 = 2998.5, which is rounded up to 2999.
		assertEquals(2999L, CurrencyUtil.getPositionSum(1999L, 1500L));
		assertEquals(new BigDecimal("29.99"), CurrencyUtil.getPositionSum(new BigDecimal("19.99"), new BigDecimal("1.5")));
		// a third of 100.00 returned out of 3 pieces
		assertEquals(3333L, CurrencyUtil.getReturnPositionSum(10000L, 3000L, 1000L));
		// 123.455 roubles becomes 12345.5 kopecks, rounded half up to 12346.
		assertEquals(12346L, CurrencyUtil.convertMoney(new BigDecimal("123.455")));
		assertEquals(333L, CurrencyUtil.getCurrencyHandler().roundEndPriceForSale(1000, 3000));
	}

	@Test
	void sumsAndQuantitiesAsText() {
		assertEquals("123,45", CurrencyUtil.formatSum(12345L));
		assertEquals("123.45", CurrencyUtil.convertMoneyToText(12345L));
		// Precision 0.001 prints three decimals and precision 1.0 prints a whole number, so 2000
		// thousandths gives "2".
		assertEquals("1.250", CurrencyUtil.convertLongToStringWithPrecision(1250, 0.001));
		assertEquals("2", CurrencyUtil.convertLongToStringWithPrecision(2000, 1.0));
	}
}
