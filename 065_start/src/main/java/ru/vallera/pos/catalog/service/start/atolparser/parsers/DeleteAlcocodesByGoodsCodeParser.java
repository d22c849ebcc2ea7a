/*
 * Builds an AlcCodesParsed deletion record keyed by goods code. The CODE field fills the goods
 * code and the alcohol-code set stays empty, the reverse of the by-alcocode parser.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Collections;
import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AlcCodesDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.AlcCodesParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;

public class DeleteAlcocodesByGoodsCodeParser extends AtolParser<AlcCodesParsed> {

	public DeleteAlcocodesByGoodsCodeParser() {
		super(DataType.ALCCODES, 1);
	}

	@Override
	AlcCodesParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		AlcCodesParsed result = new AlcCodesParsed();
		result.setCode(getString(values, AlcCodesDataField.CODE));
		// Always empty here, so only the goods code identifies what the record refers to.
		result.setAlcoholCodes(Collections.emptySet());
		return result;
	}

}
