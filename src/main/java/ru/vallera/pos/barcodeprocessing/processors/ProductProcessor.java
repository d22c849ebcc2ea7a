package ru.vallera.pos.barcodeprocessing.processors;

import java.util.Map;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.MaskConfig;
import ru.vallera.pos.catalog.ProductEntity;

/**
 * Finds the product of a barcode that starts with one of its masks (prefixes).
 */
public abstract class ProductProcessor {

	private CatalogService catalogService;

	public void setCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * Looks the code up in the catalog as a scanned barcode.
	 */
	protected ProductEntity searchProduct(String barcode) {
		return catalogService.searchProduct(barcode);
	}

	protected CatalogService getCatalogService() {
		return catalogService;
	}

	public abstract void setMaskConfigs(Map<String, MaskConfig> maskConfigs);

	public abstract ProductEntity getProductByBarcode(String barcode, String mask);

	public abstract String[] getMasks();

	public abstract int getMaskBarcodeLength(String mask);

	public abstract boolean isBarcodeCanBeProcessedByMask(String barcode, String mask);
}
