package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AddMarketingEventsField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.MarketingEventParsed;
import ru.vallera.utils.BigDecimalConverter;

/**
 * Парсер для разбора маркетинговых событий
 * 
 * @see DataType#ADDMARKETINGEVENTS
 */
public class MarketingEventParser extends AtolParser<MarketingEventParsed> {

	public MarketingEventParser() {
		super(DataType.ADDMARKETINGEVENTS);
	}

	@Override
	MarketingEventParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		MarketingEventParsed result = new MarketingEventParsed();
		
        // Код события
		result.setCode(getLong(values, AddMarketingEventsField.CODE));
		
		// Код действия, к которому привязывается событие
		result.setActionCode(getLong(values, AddMarketingEventsField.ACTION_CODE));
		
		// Наименование
		result.setName(getString(values, AddMarketingEventsField.NAME));
		
		// Текст на чеке
		result.setChequeText(getString(values, AddMarketingEventsField.CHEQUE_TEXT));
		
		// Действие, по умолчанию 0 - произвольное
		result.setAction(getInteger(values, AddMarketingEventsField.ACTION, 0));
		
		//По умолчанию
		result.setManual(false);
		
		// Actions 0, 3, 4 and 6, and any unknown code, keep only the common fields set above. Only
		// action 5 turns manual on.
		switch (result.getAction()) {
		case 0: // 0 - произвольное
			break;
		case 1: 
				// Параметр 1:Вид скидки 1 - скидка в процентах 2 - скидка в сумме
				// По умолчанию (в случае, когда параметр 1 пустой) применяется скидка в процентах.
			result.setDiscountType( getInteger(values, AddMarketingEventsField.PARAM_1, 1) == 1 ? DiscountType.PERCENT : DiscountType.SUM );
			
				//Параметр 2:Размер скидки
			result.setDiscountValue(getBigDecimal(values, AddMarketingEventsField.PARAM_2, BigDecimal.ZERO));
			break;
		case 2: // 2 - на товары (позиционная) 
				//Параметр 1 - перечень кодов/артикулов (PLU) товаров/ групп товаров через разделитель •
			String[] split1 = getString(values, AddMarketingEventsField.PARAM_1, "").split("•");
			result.setGoodsCodes(Sets.newHashSet(split1));
			result.setPositional(true);
			
			//Параметр 3 - размер скидки (сумма или процент – значение параметра 6).
			String value = getString(values, AddMarketingEventsField.PARAM_3, "").split("•")[0];
			result.setDiscountValue( StringUtils.isBlank(value)? BigDecimal.ZERO : BigDecimalConverter.fromString(value));
			// Параметр 6 - вид скидки: 1 - в сумме, иначе в процентах
			String type = getString(values, AddMarketingEventsField.PARAM_6, "0").split("•")[0];
			// Here "1" means sum and anything else, including the default "0", means percent.
			result.setDiscountType( "1".equals(type) ? DiscountType.SUM : DiscountType.PERCENT );
			break;
		case 3: // 3 - комплект (позиционная)
			break;
		case 4: //4 - N+1 BY(позиционная)
			break;
		case 5: //5 - ручная скидка (привилегия) по штрих-коду (позиционная)
			result.setManual(true);
				//Параметр 1: Область действия: 0-чек, 1-позиция
			result.setPositional(getBoolean(values, AddMarketingEventsField.PARAM_1));
			//Параметр 2: Вид скидки: 1-скидка в %% 2-скидка в сумме
				// По умолчанию применяется 1.
			result.setDiscountType( getInteger(values, AddMarketingEventsField.PARAM_2, 1) == 1 ? DiscountType.PERCENT : DiscountType.SUM );
			//Параметр 4: Размер скидки
			result.setDiscountValue(getBigDecimal(values, AddMarketingEventsField.PARAM_4, BigDecimal.ZERO));
			break;
		case 6: //6 - взаимоисключающая(позиционная)
			break;
		}

		return result;
	}

	public static void main(String[] args) {
		
		String s = "23423";
		String v = s.split("•")[0];
		System.out.printf("'%s'%n", v);
		
	}
	
}
