package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Запрос формы А/Б по её регистрационному номеру
 * 
 * <p>Java class for QueryFormAB complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryFormAB", namespace = "http://fsrar.ru/WEGAIS/QueryFormAB", propOrder = { "formRegId" })
public class QueryFormAB {

    // This uses the same element name as QueryFormF1F2 but sits in the QueryFormAB namespace, so
    // the two classes are not interchangeable. It is required only in the schema sense, and a null
    // is omitted on output.
    @XmlElement(name = "FormRegId", namespace = "http://fsrar.ru/WEGAIS/QueryFormAB", required = true)
    protected String formRegId;

    /**
     * Gets the value of the formRegId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFormRegId() {
	return formRegId;
    }

    /**
     * Sets the value of the formRegId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFormRegId(String value) {
	this.formRegId = value;
    }

}
