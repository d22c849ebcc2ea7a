/*
 * Reads weighed goods out of numeric barcodes. setMaskConfigs fills the shared configs map with
 * the valid weight configs, and the other methods rely on it having run first.
 * isBarcodeCanBeProcessedByMask checks length and digits. getProductByBarcode then cuts out the
 * item code, looks it up, and sets the barcode's weight on the product.
 */
package ru.vallera.pos.barcodeprocessing.processors;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.MaskConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;

/**
 * Weight barcodes (e.g. 2200123012505: prefix 22, item 00123, weight 01250 g, check digit): the item
 * code and the weight stand where the mask's WeightMaskConfig says.
 */
public class WeightProductProcessor extends ProductProcessor {

	private final Map<String, WeightMaskConfig> configs = new HashMap<>();

	@Override
	public void setMaskConfigs(Map<String, MaskConfig> maskConfigs) {
		// Clearing first makes masks left out of the new map stop matching.
		configs.clear();
		maskConfigs.forEach((mask, config) -> {
			// Each config must be a WeightMaskConfig or the cast throws; invalid ones are dropped,
			// so getMasks never offers their masks.
			if (((WeightMaskConfig) config).isValidMaskConfig()) {
				configs.put(mask, (WeightMaskConfig) config);
			}
		});
	}

	@Override
	public ProductEntity getProductByBarcode(String barcode, String mask) {
		// The mask must be one accepted by isBarcodeCanBeProcessedByMask, since an unknown mask
		// has no config here.
		WeightMaskConfig config = configs.get(mask);
		// The second argument is an end index, so the item runs from its start index up to that
		// position.
		String item = barcode.substring(config.getItemStartIndex(), config.getItemWithPrefixLength());
		ProductEntity product = searchProduct(item);
		if (product == null && config.isUseFuzzySearch()) {
			// The retry drops leading zeros, e.g. 00123 is searched again as 123.
			product = searchProduct(StringUtils.stripStart(item, "0"));
		}
		// A miss, or a product not sold by weight, gives null.
		if (!(product instanceof ProductWeightEntity)) {
			return null;
		}
		// With the class example the digits 01250 parse to 1250.
		long weight = Long.parseLong(barcode.substring(config.getWeightStartIndex(), config.getWeightStartIndex() + config.getWeightLength()));
		ProductWeightEntity result = (ProductWeightEntity) product;
		// The multiplier turns the barcode's units into grams; unset means grams already.
		result.setWeight(config.getMultiplier() > 0 ? Math.round(weight * config.getMultiplier()) : weight);
		result.setWeightCheckOnScales(config.isWeightCheckOnScales());
		return result;
	}

	@Override
	public String[] getMasks() {
		return configs.keySet().toArray(new String[0]);
	}

	/**
	 * The weight is followed by the check digit.
	 */
	@Override
	public int getMaskBarcodeLength(String mask) {
		WeightMaskConfig config = configs.get(mask);
		// For example, weight start 7 and length 5 give 13, the length of the 13-digit example
		// barcode.
		return config.getWeightStartIndex() + config.getWeightLength() + 1;
	}

	@Override
	public boolean isBarcodeCanBeProcessedByMask(String barcode, String mask) {
		// Wrong length or any non-digit refuses the barcode before the weight is parsed.
		return configs.containsKey(mask) && barcode.length() == getMaskBarcodeLength(mask) && StringUtils.isNumeric(barcode);
	}
}
