package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Запрос отказа от отчёта об импорте по его регистрационному номеру
 * 
 * <p>Java class for QueryRejectRepImported complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryRejectRepImported", namespace = "http://fsrar.ru/WEGAIS/QueryRejectRepImported", propOrder = { "regId" })
public class QueryRejectRepImported {

    // Required in the schema only: JAXB writes no RegId element when regId is null instead of
    // failing. The element name differs from the FormRegId used by the form queries.
    @XmlElement(name = "RegId", namespace = "http://fsrar.ru/WEGAIS/QueryRejectRepImported", required = true)
    protected String regId;

    /**
     * Gets the value of the regId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRegId() {
	return regId;
    }

    /**
     * Sets the value of the regId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRegId(String value) {
	this.regId = value;
    }

}
