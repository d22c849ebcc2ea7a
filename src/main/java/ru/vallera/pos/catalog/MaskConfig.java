package ru.vallera.pos.catalog;

import java.util.Map;

/**
 * Settings of one barcode prefix (mask) of a product type.
 */
public interface MaskConfig {

	void setParams(Map<String, String> params);
}
