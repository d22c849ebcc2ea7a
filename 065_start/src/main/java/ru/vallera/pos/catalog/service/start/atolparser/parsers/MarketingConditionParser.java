/*
 * Converts one ADDMARKETINGCONDITIONS record into a MarketingConditionParsed. The event code and
 * condition kind are always read, and the kind then picks which parameter fields are interpreted
 * and which result properties are set. Kind 1 turns a comparison sign and a threshold into a
 * cheque-sum range in cents/kopecks, where a null bound means open. Kind 5 builds a card range,
 * kind 6 a time-of-day window and kind 7 a set of weekdays. Any other kind, including the default
 * 0, leaves those properties unset.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import ru.vallera.cards.common.CardRange;
import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddMarketingConditionsField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.MarketingConditionParsed;

/**
 * Парсер для разбора условий маркетинговых мероприятий
 * 
 * @see DataType#ADDMARKETINGCONDITIONS
 */
public class MarketingConditionParser extends AtolParser<MarketingConditionParsed> {

	/**
	 * Seven 0/1 flags, each optionally followed by a comma, so both "1,0,1,1,1,0,0" and "1011100"
	 * match, and so does a trailing comma after the seventh flag.
	 */
	private static final Pattern WEEKDAYS_PATTERN = Pattern.compile("([0-1],?){7}");

	public MarketingConditionParser() {
		super(DataType.ADDMARKETINGCONDITIONS);
	}

	@Override
	MarketingConditionParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		MarketingConditionParsed result = new MarketingConditionParsed();
		result.setEventCode(getLong(values, AddMarketingConditionsField.EVENT_CODE));
		result.setCondition(getInteger(values, AddMarketingConditionsField.CONDITION, 0));

		switch (result.getCondition()) {
		case 1: //Пороговая сумма
			// Параметр 1 - признак применения: "<", "<=", "=", ">" или ">=".
			// По умолчанию применяется условие "больше или равно".
			
			// Параметр 2 - пороговая сумма, переводится в копейки/центы
			long sum = getBigDecimal(values, AddMarketingConditionsField.PARAM_2, BigDecimal.ZERO).movePointRight(2).longValue();
			// Strict signs become inclusive bounds by shifting one minor unit. For example,
			// threshold 100.50 gives sum 10050; "<" yields end 10049 and ">" yields begin 10051,
			// while an unknown sign is treated like ">=".
			switch (getString(values, AddMarketingConditionsField.PARAM_1, ">=")) {
			case "=": // равно
				result.setChequeSumBegin(sum);
				result.setChequeSumEnd(sum);
				break;
			case "<": // меньше
				result.setChequeSumBegin(null);
				result.setChequeSumEnd(sum-1);
				break;
			case "<=": // меньше или равно
				result.setChequeSumBegin(null);
				result.setChequeSumEnd(sum);
				break;
			case ">": // больше
				result.setChequeSumBegin(sum+1);
				result.setChequeSumEnd(null);
				break;
			case ">=": // больше или равно
			default:
				result.setChequeSumBegin(sum);
				result.setChequeSumEnd(null);
				break;
			}
			break;
		case 5: //диапазон карт
			String prefixBegin  = getString(values, AddMarketingConditionsField.PARAM_2, "");
			String prefixEnd    = getString(values, AddMarketingConditionsField.PARAM_3, "");
			int    lengthBegin  = getInteger(values, AddMarketingConditionsField.PARAM_4, 0);
			result.setCardRang(CardRange.from(prefixBegin, prefixEnd, lengthBegin));
			break;
		case 6: //период времени суток
			// A null start or end falls back to 00:00 or 23:59, so an empty condition covers the
			// whole day.
			result.setTimeBegin( Optional.ofNullable(getTime(values, AddMarketingConditionsField.PARAM_1)).orElse(LocalTime.of(0, 0)));
			result.setTimeEnd(   Optional.ofNullable(getTime(values, AddMarketingConditionsField.PARAM_2)).orElse(LocalTime.of(23, 59)));
			break;
		case 7: //дни недели
			String value = getString(values, AddMarketingConditionsField.PARAM_1, "0,0,0,0,0,0,0");
			// An invalid string aborts this record with CatalogParserException rather than
			// yielding an empty set, while the default of seven zeros passes and selects no days.
			if (!WEEKDAYS_PATTERN.matcher(value).matches()) {
				throw new CatalogParserException("Некорректное значение '" + value + "' в поле 3 (Дни недели).\n" +
						"см п. 16.2.1.76 ADDMARKETINGCONDITIONS/Добавить условия маркетинговых мероприятий");
			}
			Set<DayOfWeek> weekDays = new HashSet<>();
			// запятые между признаками необязательны, поэтому остаются ровно 7 цифр
			String days = value.replace(",", "");
			for (DayOfWeek dayOfWeek : EnumSet.allOf(DayOfWeek.class)) {
				// DayOfWeek ordinals run from MONDAY=0 to SUNDAY=6, so the first flag is Monday;
				// for "0000011" only SATURDAY and SUNDAY are added.
				if ('1' == days.charAt(dayOfWeek.ordinal())) {
					weekDays.add(dayOfWeek);
				}
			}
			result.setWeekDays(weekDays);
			break;
		}

		return result;
	}

}
