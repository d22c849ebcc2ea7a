package ru.vallera.viki.core.scenarios.common;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.InsertType;

/**
 * A product found in the catalog: either the loaded product, or its item and barcode to load it
 * by. Also the article matched and how the product was found.
 */
public class CatalogSearchResult {
	private final String item;
	private final String barcode;
	private final String article;
	private final InsertType insertType;
	private ProductEntity productEntity;

	public CatalogSearchResult(ProductEntity productEntity, String article, InsertType insertType) {
		this(productEntity.getItem(), null, article, insertType);
		this.productEntity = productEntity;
	}

	public CatalogSearchResult(String item, String barcode, String article, InsertType insertType) {
		this.item = item;
		this.barcode = barcode;
		this.article = article;
		this.insertType = insertType;
	}

	/**
	 * Whether the product itself is held, not only its item.
	 */
	public boolean isEntity() {
		return productEntity != null;
	}

	public String getItem() {
		return item;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getArticle() {
		return article;
	}

	public InsertType getInsertType() {
		return insertType;
	}

	public ProductEntity getProductEntity() {
		return productEntity;
	}

	public void setProductEntity(ProductEntity productEntity) {
		this.productEntity = productEntity;
	}
}
