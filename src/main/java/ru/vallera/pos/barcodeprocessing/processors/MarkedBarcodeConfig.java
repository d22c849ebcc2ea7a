package ru.vallera.pos.barcodeprocessing.processors;

import java.util.Map;

import ru.vallera.pos.catalog.MaskConfig;

/**
 * Marked goods codes have fixed masks and take no parameters.
 */
public class MarkedBarcodeConfig implements MaskConfig {

	@Override
	public void setParams(Map<String, String> params) {
	}
}
