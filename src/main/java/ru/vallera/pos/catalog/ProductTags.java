package ru.vallera.pos.catalog;

/**
 * Bits of the product category mask (cg_product.category_mask).
 */
public final class ProductTags {

	/** Подакцизный товар */
	public static final short EXCISE_TAG_BITMASK = 1;

	/** Энергетический напиток (ограничение по возрасту) */
	public static final short ENERGY_TAG_BITMASK = 2;

	private ProductTags() {
	}
}
