package ru.vallera.pos.catalog.service.start.atolparser.fields;

/**
 * Column layout of a fixed-discount line. Each index is the 1-based position after splitting on
 * ';'. Index 4 has no constant, so that column is never read.
 */
public enum FixDiscsDataField implements AbstractField {

	CODE(1, FieldType.LONG), // Код скидки
	NAME(2, FieldType.STRING), // Наименование скидки
	PRINTED_NAME(3, FieldType.STRING), // Наименование скидки для печати
	DISCOUNT_TYPE(5, FieldType.DISCOUNT_TYPE), // Тип акции.
	/**
	 * MONEY moves the decimal point two places to the right in convert, so "1.5" is stored as 150.
	 */
	DISCOUNT_VALUE(6, FieldType.MONEY), // Величина акции (для суммовых акций величина в копейках, для процентных в
	// сотых долях процента). Для акции на набор товаров это поле указывает величину акции
	DATE_BEGIN(7, FieldType.DATE), // Дата начала Формат даты ГГГГММДД. Если поле не заполнено - начало в прошлом.
	DATE_END(8, FieldType.DATE), // Дата окончания. Формат даты ГГГГММДД. Если поле не заполнено - окончание в будущем.
	APPLICABLE_FOR_TYPE(9, FieldType.INTEGER); // Значения 0(по умолчанию).

	private final int index;
	private final FieldType type;

	private FixDiscsDataField(int index, FieldType type) {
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
	public FixDiscsDataField[] getValues() {
		return values();
	}

}
