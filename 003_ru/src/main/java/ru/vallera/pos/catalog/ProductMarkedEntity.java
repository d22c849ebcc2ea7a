/*
 * Products that carry marking: isMarked always returns true, and setting the maximum retail price
 * also derives the minimum retail price, unless the product has partial content.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class ProductMarkedEntity extends ProductEntity implements Serializable {

	private static final long serialVersionUID = -4841832391999075689L;

	private BigDecimal maxRetailPrice;

	public BigDecimal getMaxRetailPrice() {
		return maxRetailPrice;
	}

	public void setMaxRetailPrice(BigDecimal maxRetailPrice) {
		// With partial content set, both prices are cleared; otherwise the minimum is 75% of the
		// maximum rounded half-up to two places, so 199.99 gives 149.99.
		if (getPartialContent() == null) {
			// минимальная цена - 75% от максимальной
			this.maxRetailPrice = maxRetailPrice;
			this.minRetailPrice = this.maxRetailPrice != null
					? this.maxRetailPrice.multiply(BigDecimal.valueOf(0.75)).setScale(2, RoundingMode.HALF_UP)
					: null;
		} else {
			this.maxRetailPrice = null;
			this.minRetailPrice = null;
		}
	}

	@Override
	public boolean isMarked() {
		return true;
	}

}
