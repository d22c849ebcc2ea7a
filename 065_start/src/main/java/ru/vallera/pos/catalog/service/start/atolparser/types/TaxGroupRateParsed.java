/*
 * Pairs a tax rate code with the code of the rate group it belongs to, and validate requires both.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

public class TaxGroupRateParsed implements ParsedDataType{

	private final Integer rateCode;
	private final Integer groupCode;

	/**
	 * Arguments come group first and rate second, the reverse of the field order, so callers must
	 * pass them that way round.
	 */
	public TaxGroupRateParsed(Integer groupCode, Integer rateCode) {
		super();
		this.rateCode = rateCode;
		this.groupCode = groupCode;
	}

	public Integer getRateCode() {
		return rateCode;
	}

	public Integer getGroupCode() {
		return groupCode;
	}

	@Override
	public void validate() {
		// Rate is checked before group, so with both missing only the rate message is thrown.
		if (rateCode == null) {
			throw new CatalogParserException("Не указан код ставки");
		} else if (groupCode == null) {
			throw new CatalogParserException("Не указан код группы ставок");
		}
	}
}
