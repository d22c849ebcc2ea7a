/*
 * Turns one ALCCODES line into an AlcCodesParsed holding a code and its alcohol code. The base
 * class splits and converts the columns; this class only copies the converted values into the
 * result.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Collections;
import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AlcCodesDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.AlcCodesParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;

public class AlcCodesParser extends AtolParser<AlcCodesParsed> {

	public AlcCodesParser() {
		super(DataType.ALCCODES);
	}

	@Override
	AlcCodesParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		AlcCodesParsed result = new AlcCodesParsed();
		result.setCode(getString(values, AlcCodesDataField.CODE));
		// A line carries one alcohol code, so it is wrapped in a one-element set; a missing column
		// gives a set holding null.
		result.setAlcoholCodes(Collections.singleton(getString(values, AlcCodesDataField.ALC_CODE)));
		return result;
	}
}
