/*
 * Describes the three columns of a record linking a tax group code to a tax rate code, each given
 * by its 1-based position and parsed as an Integer.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum TaxGroupRateField implements AbstractField {

	CODE(1, FieldType.INTEGER), // Код соотношения
	TAX_GROUP_CODE(2, FieldType.INTEGER), // Код группы налогов
	TAX_RATE_CODE(3, FieldType.INTEGER); // Код ставки НДС

	private final int index;
	private final FieldType type;

	private TaxGroupRateField(int index, FieldType type) {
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
	public TaxGroupRateField[] getValues() {
		return values();
	}

}
