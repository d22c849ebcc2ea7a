/*
 * Represents one name/value pair of a query-parameters document. Both parts are held as plain
 * strings and written as Name, then Value.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Parameter (http://fsrar.ru/WEGAIS/QueryParameters): one parameter of a query.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter", namespace = "http://fsrar.ru/WEGAIS/QueryParameters", propOrder = {"name", "value"})
public class Parameter {

	@XmlElement(name = "Name", namespace = "http://fsrar.ru/WEGAIS/QueryParameters", required = true)
	protected String name;

	// Both elements are required in the schema, yet a null value is just omitted on marshal. A
	// number or date must be formatted to text by the caller before it is stored here.
	@XmlElement(name = "Value", namespace = "http://fsrar.ru/WEGAIS/QueryParameters", required = true)
	protected String value;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
