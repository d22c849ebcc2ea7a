/*
 * Turns one ADDMARKETINGACTIONS record into a MarketingActionParsed; the record arrives as a map
 * from field descriptors to raw values. The constructor binds the inherited AtolParser to that
 * data type. The overriding newInstance then reads each AddMarketingActionsField through a typed
 * getter of the base class and stores it on the result. The parser keeps no state of its own
 * between records.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddMarketingActionsField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.MarketingActionParsed;

/**
 * Парсер для разбора маркетинговых действий
 * 
 * @see DataType#ADDMARKETINGACTIONS
 */
public class MarketingActionParser extends AtolParser<MarketingActionParsed> {

	public MarketingActionParser() {
		super(DataType.ADDMARKETINGACTIONS);
	}

	@Override
	MarketingActionParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		// A new result is created on every call, so objects returned for different records never
		// share fields.
		MarketingActionParsed result = new MarketingActionParsed();
		result.setCode(getLong(values, AddMarketingActionsField.CODE));
		result.setDateBegin(getDate(values, AddMarketingActionsField.DATE_BEGIN));
		result.setDateEnd(getDate(values, AddMarketingActionsField.DATE_END));
		result.setTimeBegin(getTime(values, AddMarketingActionsField.TIME_BEGIN));
		result.setTimeEnd(getTime(values, AddMarketingActionsField.TIME_END));
		result.setName(getString(values, AddMarketingActionsField.NAME));
		result.setChequeText(getString(values, AddMarketingActionsField.CHEQUE_TEXT));
		result.setActive(getBoolean(values, AddMarketingActionsField.ACTIVE));
		result.setPriority(getInteger(values, AddMarketingActionsField.PRIORITY));
		result.setAlways(getBoolean(values, AddMarketingActionsField.ALWAYS));
		result.setFullDay(getBoolean(values, AddMarketingActionsField.FULL_DAY));
		result.setType(getInteger(values, AddMarketingActionsField.TYPE));
		return result;
	}

}
