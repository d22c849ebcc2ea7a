/*
 * Pairs one barcode mask with the processor that handles it, and orders pairs by descending mask
 * length.
 */
package ru.vallera.pos.catalog.service.barcodeprocessing;

import ru.vallera.pos.barcodeprocessing.processors.ProductProcessor;

public class MaskProcessor implements Comparable<MaskProcessor> {
	private final String mask;
	private final ProductProcessor productProcessor;
	public MaskProcessor(String mask, ProductProcessor productProcessor) {
		this.mask = mask;
		this.productProcessor = productProcessor;
	}

	@Override
	public int compareTo(MaskProcessor o) {
		// Reversed length difference: comparing "2201" with "22" gives 2 - 4 = -2, so the longer
		// mask sorts first.
		return o.mask.length() - mask.length();
	}

	public String getMask() {
		return mask;
	}

	public ProductProcessor getProductProcessor() {
		return productProcessor;
	}
	
	
}
