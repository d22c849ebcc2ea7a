/*
 * Builds an AlcCodesParsed deletion record keyed by alcohol code alone. The goods code is set to
 * an empty string, and the code read from the CODE field becomes the only element of the
 * alcohol-code set.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AlcCodesDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.AlcCodesParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;

public class DeleteAlcocodesByAlcocodeParser extends AtolParser<AlcCodesParsed> {

	public DeleteAlcocodesByAlcocodeParser() {
		// Passes 1 as the second base-constructor argument, as the other delete parsers here do.
		super(DataType.ALCCODES, 1);
	}

	@Override
	AlcCodesParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		AlcCodesParsed result = new AlcCodesParsed();
		result.setCode("");
		String alcocode = getString(values, AlcCodesDataField.CODE);
		// A blank or missing code leaves the alcohol-code set unset rather than holding a blank
		// string; "  " gives no set.
		if (StringUtils.isNotBlank(alcocode)) {
			result.setAlcoholCodes(Collections.singleton(alcocode));
		}
		return result;
	}

}
