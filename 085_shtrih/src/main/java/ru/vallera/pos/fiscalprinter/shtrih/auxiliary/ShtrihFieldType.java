package ru.vallera.pos.fiscalprinter.shtrih.auxiliary;

/**
 * Коды типов поля
 */
public enum ShtrihFieldType {

	/**
	 * Двоично-десятичный код, хранятся в виде двоично-десятичной последовательности младшими байтами вперед
	 */
	NUMBER(0),

	/**
	  * Строка ASCII кодов
	  */
	STRING(1);

	private final int code;

	ShtrihFieldType(int code){
		this.code=code;
	}

	/**
	 * Возвращает тип поля, соответствующий переданному коду
	 *
	 * @param code код
	 * @return тип поля
	 */
	public static ShtrihFieldType getTypeByCode(int code) {
		for (ShtrihFieldType s : values()) {
			if (code == s.code) {
				return s;
			}
		}
		// Unknown codes give null rather than an exception, so callers must check the result.
		return null;
	}

}
