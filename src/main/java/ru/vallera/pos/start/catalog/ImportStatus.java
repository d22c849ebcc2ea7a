package ru.vallera.pos.start.catalog;

/**
 * Stage of a goods import, shown in the status bar.
 */
public enum ImportStatus {
	/**
	 * The Excel file is read.
	 */
	EXCEL,
	/**
	 * The goods are written to the database.
	 */
	DB,
	FINISH
}
