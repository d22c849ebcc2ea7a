/*
 * Maps one TAX_GROUP_RATES record to a TaxGroupRateParsed that links a tax group code to a tax
 * rate code, both read as integers from the record's field map. The constructor ties the inherited
 * AtolParser to the TAX_GROUP_RATES data type, and newInstance passes the pair straight to the
 * result's constructor, group code first.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.TaxGroupRateField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.TaxGroupRateParsed;

/**
 * Парсер для разбора ставок в группах налогов
 *
 * @see DataType#TAX_GROUP_RATES
 */
public class TaxGroupRateParser extends AtolParser<TaxGroupRateParsed> {

    public TaxGroupRateParser() {
        super(DataType.TAX_GROUP_RATES);
    }

	@Override
	TaxGroupRateParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		// Ставка в группе налогов
		return new TaxGroupRateParsed(
				getInteger(values, TaxGroupRateField.TAX_GROUP_CODE),	//Код группы налогов
				getInteger(values, TaxGroupRateField.TAX_RATE_CODE)		//Код ставки
		);
	}
	
}
