/*
 * Links a goods or group code (column 1, string) to a scheme code (column 2, Long), giving the
 * line parser each column's position and type.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum WaresParamsDataField implements AbstractField {

	GOODS_OR_GROUP_CODE(1, FieldType.STRING), // Код товара или группы
	SCHEME_CODE(2, FieldType.LONG); // Код схемы

	private final int index;
	private FieldType type;

	private WaresParamsDataField(int index, FieldType type) {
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
	public WaresParamsDataField[] getValues() {
		return values();
	}

}
