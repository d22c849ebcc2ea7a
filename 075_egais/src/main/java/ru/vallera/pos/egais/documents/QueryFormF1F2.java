package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Запрос формы Ф1/Ф2 по её регистрационному номеру
 * 
 * <p>Java class for QueryFormF1F2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryFormF1F2", namespace = "http://fsrar.ru/WEGAIS/QueryFormF1F2", propOrder = { "formRegId" })
public class QueryFormF1F2 {

    // FormRegId here lives in the QueryFormF1F2 namespace, so a document using the QueryFormAB
    // namespace will not fill this field. A null formRegId is left out when marshalling rather
    // than rejected.
    @XmlElement(name = "FormRegId", namespace = "http://fsrar.ru/WEGAIS/QueryFormF1F2", required = true)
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
