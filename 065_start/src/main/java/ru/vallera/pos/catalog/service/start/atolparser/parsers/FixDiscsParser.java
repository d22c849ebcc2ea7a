/*
 * Maps a fixed-discount record to FixDiscsParsed: numeric code, a name picked from the printed and
 * plain name fields, validity dates, discount type and value, and whether the discount applies per
 * position.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.FixDiscsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.FixDiscsParsed;

public class FixDiscsParser extends AtolParser<FixDiscsParsed> {

	public FixDiscsParser() {
		super(DataType.FIXDISCS);
	}

	@Override
	FixDiscsParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		FixDiscsParsed result = new FixDiscsParsed();
		result.setCode(getLong(values, FixDiscsDataField.CODE));
		// The printed name goes first and NAME second to the base getName helper.
		result.setName(getName(values, FixDiscsDataField.PRINTED_NAME, FixDiscsDataField.NAME));
		result.setDateBegin(getDate(values, FixDiscsDataField.DATE_BEGIN));
		result.setDateEnd(getDate(values, FixDiscsDataField.DATE_END));
		result.setAutoDiscType(getDiscountType(values, FixDiscsDataField.DISCOUNT_TYPE));
		result.setDiscountValue(getLong(values, FixDiscsDataField.DISCOUNT_VALUE));
		// APPLICABLE_FOR_TYPE falls back to 0, and only 0 means positional; for example, 1 gives
		// false.
		result.setPositional(getInteger(values, FixDiscsDataField.APPLICABLE_FOR_TYPE, 0) == 0);
		return result;
	}

}
