/*
 * Maps a numeric field-type code to a constant: 0 gives NUMBER, 1 gives STRING, and getTypeByCode
 * scans values() in order and returns null for any other code.
 */
package ru.vallera.pos.fiscalprinter.shtrih.auxiliary;

public enum ShtrihFieldType {

	NUMBER(0),
	STRING(1);
	
	private int code;
	
	private ShtrihFieldType(final int code) {
		this.code = code;
	}
	
	public static ShtrihFieldType getTypeByCode(final int code) {
		
		for (ShtrihFieldType s : values()) {
			if (code == s.code) {
				return s;
			}
		}
		return null;
	}
	
}
