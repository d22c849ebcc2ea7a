/*
 * Maps one WARES_PARAMS record to a WaresParamsParsed that links a scheme code, read as a long, to
 * a goods or goods-group code, read as a string. The constructor ties the inherited AtolParser to
 * the WARES_PARAMS data type, and newInstance passes both values straight to the result's
 * constructor, scheme first.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.WaresParamsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.WaresParamsParsed;

/**
 * Парсер для разбора дополнительных параметров товаров и групп товаров
 *
 * @see DataType#WARES_PARAMS
 */
public class WaresParamsParser extends AtolParser<WaresParamsParsed> {

    public WaresParamsParser() {
        super(DataType.WARES_PARAMS);
    }

	@Override
	WaresParamsParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		return new WaresParamsParsed(
				getLong(values, WaresParamsDataField.SCHEME_CODE), //Код схемы
	     		getString(values, WaresParamsDataField.GOODS_OR_GROUP_CODE) //Код товара или группы
		);
	}
	
}
