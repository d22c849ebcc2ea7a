package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

/**
 * A goods code to delete, or the barcodes to delete (one barcode, or all of a goods code).
 */
public class DeleteGoodsOrBarcodesParsed implements ParsedDataType {

	private String code;
	private String barcode;

	@Override
	public void validate() {
		if (code == null && barcode == null) {
			throw new CatalogParserException("Neither goods code nor barcode to delete");
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
}
