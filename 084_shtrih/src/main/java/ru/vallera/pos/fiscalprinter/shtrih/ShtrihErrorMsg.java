/*
 * Maps every Shtrih printer error to the single FISCAL_ERROR type.
 */
package ru.vallera.pos.fiscalprinter.shtrih;

import ru.vallera.pos.CashErrorType;

public class ShtrihErrorMsg {
	public static CashErrorType getErrorType(){
		return CashErrorType.FISCAL_ERROR;
	}
}
