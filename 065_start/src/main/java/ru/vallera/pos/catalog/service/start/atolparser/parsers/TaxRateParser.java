/*
 * Maps one TAX_RATES record to a TaxRateParsed built from the rate code, name, printed name, rate
 * value and a rate type derived from the KKT number field. A mutable flag set through
 * setNeedToSwitchTax22 is both stored in each result and passed to the inherited getTaxRateType,
 * so it changes how the rate type is derived.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.util.Map;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.TaxRateField;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.TaxRateParsed;

/**
 * Парсер для разбора налоговых ставок
 *
 * @see DataType#TAX_RATES
 */
public class TaxRateParser extends AtolParser<TaxRateParsed> {

    /**
     * Starts as false and is read on every newInstance call, so a change affects only records
     * parsed after it is set.
     */
    private boolean needToSwitchTax22 = false;
    
    public TaxRateParser() {
        super(DataType.TAX_RATES);
    }

	@Override
	TaxRateParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		// Налоговая ставка
		return new TaxRateParsed(
				isNeedToSwitchTax22(),
				getInteger(values, TaxRateField.TAX_RATE_CODE),										//Код ставки
				getString(values, TaxRateField.NAME),												//Имя
				getString(values, TaxRateField.PRINTED_NAME),										//печатное имя
				getLong(values, TaxRateField.TAX_VALUE),											//размер ставки
				getTaxRateType(isNeedToSwitchTax22(), values, TaxRateField.TAX_KKT_NUMBER)			//тип ставки по номеру в ККТ
		);
	}

	public boolean isNeedToSwitchTax22() {
		return needToSwitchTax22;
	}

	public void setNeedToSwitchTax22(boolean needToSwitchTax22) {
		this.needToSwitchTax22 = needToSwitchTax22;
	}
	
}
