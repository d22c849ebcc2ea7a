package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum TaxRateField implements AbstractField {

	TAX_RATE_CODE(1, FieldType.INTEGER), // Код налоговой ставки
	NAME(2, FieldType.STRING), // Наименование для отчётности Если не заполнено, то печатается значение поля "PrintedName"
	PRINTED_NAME(3, FieldType.STRING), // Наименование для фискального документа Если поле не заполнено - используется значение
	// Name
	TAX_TYPE(4, FieldType.INTEGER), // Тип налога из константы TaxType
	/**
	 * Moved two places to the right in convert, so "18" and "18.00" both become 1800.
	 */
	TAX_VALUE(5, FieldType.PERCENT), // Значение налога, % (2 знака после запятой, т.е. 18% -- 1800)
	/**
	 * Parsed by TaxRateKktType.parse. getTaxRateType may then swap the 20 and 22 variants.
	 */
	TAX_KKT_NUMBER(6, FieldType.TAX_RATE_KKT_TYPE); // Применяемый тип ККТ НДС из констант TaxRatesKktType

	private final int index;
	private final FieldType type;

	private TaxRateField(int index, FieldType type) {
		this.index = index;
		this.type = type;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public FieldType getType() {
		return type;
	}

	@Override
	public TaxRateField[] getValues() {
		return values();
	}

}
