package ru.vallera.pos.kabinet;

import java.math.BigDecimal;

/**
 * Prices (kopecks) for alcohol stronger than cond.gt and at most cond.lte percent.
 */
public class MinRetailPriceItem {

	private Condition cond;
	private MinRetailPriceValue price;

	public Condition getCond() {
		return cond;
	}

	public MinRetailPriceValue getPrice() {
		return price;
	}

	public static class Condition {

		private BigDecimal gt;
		private BigDecimal lte;

		public BigDecimal getGt() {
			return gt;
		}

		public BigDecimal getLte() {
			return lte;
		}
	}
}
