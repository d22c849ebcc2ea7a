/*
 * Turns one barcode record into a BarcodeParsed holding the goods code, the barcode string and the
 * barcode ratio. The AtolParser base is built for DataType.BARCODES and calls newInstance with the
 * field map of each record.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.BarcodeDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.BarcodeParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;

public class BarcodeParser extends AtolParser<BarcodeParsed> {

	public BarcodeParser() {
		super(DataType.BARCODES);
	}

	@Override
	BarcodeParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		BarcodeParsed result = new BarcodeParsed();
		result.setCode(getString(values, BarcodeDataField.CODE));
		result.setBarcode(getString(values, BarcodeDataField.BARCODE));
		// The ratio is read as a long here, not as a decimal as in GoodsParser.
		result.setBarcodeRatio(getLong(values, BarcodeDataField.BARCODE_RATIO));
		return result;
	}

}
