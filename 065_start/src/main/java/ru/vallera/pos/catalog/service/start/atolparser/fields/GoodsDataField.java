package ru.vallera.pos.catalog.service.start.atolparser.fields;

/**
 * Column layout of a goods line. Each index is 1-based, and any column whose index has no constant
 * here is ignored.
 */
public enum GoodsDataField implements AbstractField {

	CODE(1, FieldType.STRING), // Код товара, используется только для CRUD-операций в справочнике;
	/**
	 * Split on ',' with empty tokens dropped, so "a,,b" gives [a, b].
	 */
	BARCODES(2, FieldType.LIST_OF_STRING), // Штрихкод;
	NAME(3, FieldType.STRING), // Наименование для чека и отчётов; Если не заполнено, то печатается значение поля
	// "PrintedName" (16 символов)
	PRINTED_NAME(4, FieldType.STRING), // Наименование для печати на этикетке (42 символа); Если не заполнено, то
	// печатается значение поля "Name" (42 символа)
	PRICE(5, FieldType.MONEY), // Цена, руб / коп;
	DISCOUNT_SCHEME_CODE(7, FieldType.LONG), // Код скидки для товара;
	/**
	 * Typed STRING, so the flag sum stays as text and convert never turns it into a number.
	 */
	FLAGS(8, FieldType.STRING), // Флаги для товара (сумма):
	// 1 - весовой;
	// 2 - отказ от весового атрибута;
	// 4 - товар удалён;
	// 8 - снятие позиции с продажи;
	// 16 - штучный атрибут;
	MIN_PRICE(9, FieldType.MONEY), // Минимальная цена, руб / коп;
	GOOD_ATTRIBUTE(13, FieldType.INTEGER), // 0 – не используется (принудительное снятие алкогольного атрибута);
	// 1 - алкогольный атрибут;
	// 3 – один из типов из GoodsType
	BARCODE_RATIO(14, FieldType.DOUBLE), // Соотношение веса товара и числа на этикетке (для ШК весового товара)
	PARENT_GROUP_CODE(16, FieldType.STRING), // Код группы;
	/**
	 * Only this constant has a default: when column 17 is empty or missing, getBoolean returns
	 * TRUE, so the line counts as goods.
	 */
	IS_GOODS(17, FieldType.BOOLEAN, Boolean.TRUE), // 0 – группа; 1 - товар
	// Применимые метафлаги:
	// REMOVE_GROUP | REMOVE_GOODS;
	// UPDATE_GOODS
	TAX_GROUP_CODE(23, FieldType.INTEGER), // Код группы налогов;
	ARTICLE(26, FieldType.STRING), // Артикул;
	DISCOUNT_TYPE(27, FieldType.DISCOUNT_TYPE), // Тип привилегии на товар
	/**
	 * PERCENT moves the decimal point two places to the right in convert, so "5" becomes 500 and
	 * "5.25" becomes 525.
	 */
	MAX_DISCOUNT_PERCENT(29, FieldType.PERCENT), // Максимально допустимый процент скидки, 2 знака после запятой, т.е. 5%
	// - 500;
	PRECISION(33, FieldType.DOUBLE), // Шаг количества для штучного товара при его продаже с помощью ключа "+".
	ADDITIONAL_INFO(50, FieldType.STRING), // Доп.инфо для печати;
	ALCOHOL_TYPE_CODE(53, FieldType.STRING), // Код вида алкогольной продукции;
	/**
	 * DOUBLE is kept as an unscaled BigDecimal, so "12.5" stays 12.5.
	 */
	CAPACITY(54, FieldType.DOUBLE), // Крепость, в %, 3 знака после запятой (например, 1 - 1.000, 12.5 - 12.500);
	PRODUCT_TYPE(55, FieldType.INTEGER), // Используемый тип продукта ЕГАИС.
	IS_EXCISE(56, FieldType.INTEGER), // 0 – не подакцизный, 1 - подакцизный
	VOLUME(57, FieldType.DOUBLE), // Объём (литраж) бутылки, в литрах, 3 знака после запятой (0,5 -- 0.500)
	EXCISE_DUTY(60, FieldType.DOUBLE), // Сумма акциза;
	ORIGIN_COUNTRY_CODE(61, FieldType.STRING), // Код страны;
	CUSTOM_ENTRY_NUM(62, FieldType.STRING), // Номер таможенной декларации;
	MEASURE_TYPE(66, FieldType.INTEGER); // Единица измерения;

	private final int index;
	/**
	 * Set only by the three-argument constructor and null for every other constant, which makes
	 * getBoolean fall back to false.
	 */
	private Boolean defaultValue;
	private final FieldType type;

	GoodsDataField(int index, FieldType type) {
		this.index = index;
		this.type = type;
	}

	GoodsDataField(int index, FieldType type, Boolean defaultValue) {
		this(index, type);
		this.defaultValue = defaultValue;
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
	public GoodsDataField[] getValues() {
		return values();
	}

	@Override
	public Boolean getDefaultValue() {
		return defaultValue;
	}

}
