/*
 * A marked tobacco product that always reports excise and starts with the EXCISE_PRODUCT goods
 * attribute instead of PIECE_PRODUCT.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

import ru.cynelin.start.catalog.GoodsAttribute;

public class ProductTobaccoEntity extends ProductMarkedEntity implements Serializable {

	private static final long serialVersionUID = -5647703380494554157L;

	public ProductTobaccoEntity() {
		super();
		super.setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT);
	}

	@Override
	public boolean isExcise() {
		return true;
	}
}
