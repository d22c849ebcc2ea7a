/*
 * Describes the two columns of a settings record, a key and a value, by 1-based position in a
 * semicolon-separated line; both are kept as plain strings with escaped semicolons restored.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum SettingsDataField implements AbstractField {

	KEY(1, FieldType.STRING), // Имя параметра, например GroupSettings.GoodsTypes
	VALUE(2, FieldType.STRING); // Значение параметра

	private final int index;
	private FieldType type;

	private SettingsDataField(int index, FieldType type) {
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
	public SettingsDataField[] getValues() {
		return values();
	}

}
