/*
 * Describes the seven columns of a user record by 1-based position. All are strings except the
 * access profile code, which convert parses as a Long, so non-numeric text there is logged and
 * dropped from the value map.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum UserDataField implements AbstractField {

	CODE(1, FieldType.STRING), // Код;
	NAME(2, FieldType.STRING), // Имя;
	PRINTED_NAME(3, FieldType.STRING), // Имя для печати
	PROFILE_CODE(4, FieldType.LONG), // Код профиля прав доступа;
	PASSWORD(5, FieldType.STRING), // Пароль;
	AUTH_STRING(6, FieldType.STRING), // Строка авторизации;
	INN(7, FieldType.STRING); // ИНН;

	private final int index;
	private final FieldType type;

	private UserDataField(int index, FieldType type) {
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
	public UserDataField[] getValues() {
		return values();
	}

}
