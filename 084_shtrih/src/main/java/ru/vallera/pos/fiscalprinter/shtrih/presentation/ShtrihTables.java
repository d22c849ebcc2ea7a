/*
 * Table numbers kept as int constants in one place.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public class ShtrihTables {

	public static final int MODES_TABLE = 1;
	public static final int TEXTS_TABLE = 4;
	public static final int NETWORK_ADDRESS = 16;
	public static final int REGIONAL_SETTINGS_TABLE = 17;
	/**
	 * Has the same value, 17, as REGIONAL_SETTINGS_TABLE, so the two are equal wherever they are
	 * compared.
	 */
	public static final int REGIONAL_SETTINGS_TABLE_FORMAT_FD_ROW = 17;
	public static final int CASHIER_AND_ADMINS_PASSWORDS = 2;

	public static final int FISCAL_STORAGE = 18;

	public static final int OFD_PARAMETERS = 19;

	public static final int NETWORK_INTERFACES = 21;

	public static final int EMBEDDED_INTERNET_TECHNIC = 24;

	public static final int TAX_RATES = 6;

	public static final int SERVICE = 10;
}
