/*
 * Builds an AutoDiscCondsParsed from one AUTODISCCONDS line by copying each column through the
 * AtolParser getters. Most absent or unconvertible columns therefore become null, while the
 * discount type becomes NOT_DEFINED. The base class has already split the line and converted the
 * values before newInstance runs.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.AtolParserUtils;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AutoDiscCondsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.AutoDiscCondsParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;

public class AutoDiscCondsParser extends AtolParser<AutoDiscCondsParsed> {

	public AutoDiscCondsParser() {
		super(DataType.AUTODISCCONDS);
	}

	@Override
	AutoDiscCondsParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		AutoDiscCondsParsed result = new AutoDiscCondsParsed();

		result.setCode(getLong(values, AutoDiscCondsDataField.CODE));
		result.setSchemeCode(getLong(values, AutoDiscCondsDataField.SCHEME_CODE));
		result.setRateCode(getLong(values, AutoDiscCondsDataField.RATE_CODE));
		// PRINTED_NAME is used unless blank; NAME is the fallback.
		result.setName(getName(values, AutoDiscCondsDataField.PRINTED_NAME, AutoDiscCondsDataField.NAME));
		result.setCheckSumBegin(getLong(values, AutoDiscCondsDataField.CHECK_SUM_BEGIN));
		result.setCheckSumEnd(getLong(values, AutoDiscCondsDataField.CHECK_SUM_END));
		result.setDateBegin(getDate(values, AutoDiscCondsDataField.DATE_BEGIN));
		result.setDateEnd(getDate(values, AutoDiscCondsDataField.DATE_END));
		result.setTimeBegin(getTime(values, AutoDiscCondsDataField.TIME_BEGIN));
		result.setTimeEnd(getTime(values, AutoDiscCondsDataField.TIME_END));
		// Weekday begin and end, each possibly null, are combined by convertDaysOfWeekToEnumSet
		// into the set of days.
		result.setWeekDays(AtolParserUtils.convertDaysOfWeekToEnumSet(getDayOfWeek(values,
				AutoDiscCondsDataField.WEEKDAY_BEGIN), getDayOfWeek(values, AutoDiscCondsDataField.WEEKDAY_END)));
		result.setAutoDiscType(getDiscountType(values, AutoDiscCondsDataField.DISCOUNT_TYPE));
		// getLong parses the stored value's text, so any numeric value convert stored here comes
		// back as a Long.
		result.setDiscountValue(getLong(values, AutoDiscCondsDataField.DISCOUNT_VALUE));
		result.setCardNumberPrefixBegin(getString(values, AutoDiscCondsDataField.CARD_NUMBER_PREFIX_BEGIN));
		result.setCardNumberPrefixEnd(getString(values, AutoDiscCondsDataField.CARD_NUMBER_PREFIX_END));
		// The prefix length comes from CARD_NUMBER_LENGTH_BEGIN; only an Integer or numeric String
		// is accepted, otherwise it is null.
		result.setCardNumberPrefixLengthBegin(getInteger(values, AutoDiscCondsDataField.CARD_NUMBER_LENGTH_BEGIN));
		result.setGoodsOrGroupCode(getString(values, AutoDiscCondsDataField.GOODS_OR_GROUP_CODE));
		// Quantity bounds come back as Long values, or null when the column is missing.
		result.setQuantityBegin(getLong(values, AutoDiscCondsDataField.POSITION_QUANTITY_BEGIN));
		result.setQuantityEnd(getLong(values, AutoDiscCondsDataField.POSITION_QUANTITY_END));
		return result;
	}
}
