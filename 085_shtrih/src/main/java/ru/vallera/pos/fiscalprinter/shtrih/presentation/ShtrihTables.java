package ru.vallera.pos.fiscalprinter.shtrih.presentation;

/**
 * Таблицы
 */
public class ShtrihTables {

	/**
	 * Cтруктура и режимы работы ККМ
	 */
	public static final int MODES_TABLE = 1;

	/**
	 * Таблица паролей кассиров и администраторов информации по текущим документам ККМ
	 */
	public static final int CASHIER_AND_ADMINS_PASSWORDS = 2;

	/**
	 * Таблица ставок налогов
	 */
	public static final int TAX_RATES = 6;

	/**
	 * Таблица текстовых полей
	 */
	public static final int TEXTS_TABLE = 4;

	/**
	 * Сетевой адрес ККМ
	 */
	public static final int NETWORK_ADDRESS = 16;

	/**
	 * Таблица настроек соответствия кодировок для локализации под различные языки
	 */
	public static final int REGIONAL_SETTINGS_TABLE = 17;

	/**
	 * Строка таблицы настроек соответствия для языка, поддерживающего стандарт ФД 1.05
	 */
	public static final int REGIONAL_SETTINGS_TABLE_FORMAT_FD_ROW = 17;

	/**
	 * Таблица сервисных настроек
	 */
	public static final int SERVICE = 10;
}
