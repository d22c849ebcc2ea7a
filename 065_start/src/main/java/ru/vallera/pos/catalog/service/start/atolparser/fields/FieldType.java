/*
 * Lists the value kinds that AtolParser.convert turns column text into.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum FieldType {

	STRING, MONEY, QUANTITY, DOUBLE, INTEGER, LONG, PERCENT, BOOLEAN, DATE, TIME, WEEKDAY, LIST_OF_STRING, DISCOUNT_TYPE, TAX_RATE_KKT_TYPE

}
