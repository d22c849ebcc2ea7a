/*
 * Maps a DELETEBARCODESBYWARECODE record to a DeleteGoodsOrBarcodesParsed carrying the goods code
 * and a barcode, each read as a string from its own field.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.DeleteGoodsOrBarcodesDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.DeleteGoodsOrBarcodesParsed;

public class DeleteGoodsOrBarcodesParser extends AtolParser<DeleteGoodsOrBarcodesParsed> {

	public DeleteGoodsOrBarcodesParser() {
		// Uses the same second base-constructor argument of 1 as the alcohol-code delete parsers.
		super(DataType.DELETEBARCODESBYWARECODE, 1);
	}

	@Override
	DeleteGoodsOrBarcodesParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		DeleteGoodsOrBarcodesParsed result = new DeleteGoodsOrBarcodesParsed();
		result.setCode(getString(values, DeleteGoodsOrBarcodesDataField.GOODS_CODE));
		// The barcode is copied as read; nothing here checks whether it or the code is present.
		result.setBarcode(getString(values, DeleteGoodsOrBarcodesDataField.BARCODE));
		return result;
	}

}
