/*
 * Turns cashiers, fiscal and service documents and lists into one-line strings for the log; every
 * method accepts null and prints it as the word null instead of throwing.
 */
package ru.vallera.pos.fiscalprinter.atol;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ServiceDocument;

/**
 * Text forms of documents and lists for the ATOL plugin's log.
 */
public class AtolUtils {

	public static String cashiers2String(Cashier cashier) {
		// Objects.toString gives "null" for a missing cashier and otherwise the cashier's own
		// toString.
		return Objects.toString(cashier);
	}

	public static String fiscalDocument2String(FiscalDocument document) {
		// Reflection lists the document's fields by name in short-prefix style, such as
		// EgaisDocument[url=...,sign=...].
		return (document == null) ? "null" : ReflectionToStringBuilder.toString(document, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public static String serviceDocument2String(ServiceDocument document) {
		return (document == null) ? "null" : ReflectionToStringBuilder.toString(document, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public static String list2String(List<?> list) {
		// String.valueOf makes null elements print as null: a list of 1 and null gives [1, null],
		// and an empty list gives [].
		return (list == null) ? "null" : list.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
	}
}
