/*
 * Maps a record to a DeleteMarketingActionParsed holding a begin and an end action code. Both are
 * read as longs and set through chained setters.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.DeleteMarketingActionsByCodeField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.DeleteMarketingActionParsed;

public class DeleteMarketingActionParser extends AtolParser<DeleteMarketingActionParsed> {

	/**
	 * The caller supplies the data type, so one class can serve every record type that has these
	 * begin and end code fields.
	 */
	public DeleteMarketingActionParser(DataType dataType) {
		super(dataType);
	}

	@Override
	DeleteMarketingActionParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		// Both ends are copied as read; this method neither compares nor orders them.
		return new DeleteMarketingActionParsed()
				.setCodeBegin(getLong(values, DeleteMarketingActionsByCodeField.ACTION_CODE_BEGIN))
				.setCodeEnd(getLong(values, DeleteMarketingActionsByCodeField.ACTION_CODE_END));
	}

}
