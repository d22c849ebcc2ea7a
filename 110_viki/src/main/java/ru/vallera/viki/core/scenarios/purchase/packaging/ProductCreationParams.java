/*
 * Prepares a ProductMeta for creating a product: the constructor sets its type and adds the
 * barcode, and the maximum retail price and fromPackaging flag are kept alongside.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.kabinet.ProductType;
import ru.cynelin.start.server.hub.domain.ProductMeta;

public class ProductCreationParams {
	private final ProductMeta productMeta;
	private final BigDecimal maxRetailPrice;
	private boolean fromPackaging;

	/**
	 * Builds a new empty ProductMeta with type COUNTABLE and no maximum price.
	 */
	public static ProductCreationParams of(String barcode) {
		return new ProductCreationParams(barcode, new ProductMeta(), ProductType.COUNTABLE, null);
	}

	/**
	 * Changes the given productMeta in place, so it must not be null. A blank barcode such as "  "
	 * is not added to the barcodes.
	 */
	public ProductCreationParams(String barcode, ProductMeta productMeta, ProductType productType, BigDecimal maxRetailPrice) {
		this.productMeta = productMeta;
		this.productMeta.setType(productType);
		this.maxRetailPrice = maxRetailPrice;
		if (StringUtils.isNotBlank(barcode)) {
			this.productMeta.getBarcodes().add(barcode);
		}
	}

	public ProductMeta getProductMeta() {
		return productMeta;
	}

	public BigDecimal getMaxRetailPrice() {
		return maxRetailPrice;
	}

	public boolean isFromPackaging() {
		return fromPackaging;
	}

	/**
	 * Defaults to false and returns this so that it can be chained after of().
	 */
	public ProductCreationParams setFromPackaging(boolean fromPackaging) {
		this.fromPackaging = fromPackaging;
		return this;
	}
}
