package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * *
 * Тип для описания адреса организации (ФС).
 * *
 * <p>
 * Java class for OrgAddressTypeFOTS complex type.
 * *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgAddressTypeFOTS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = { "country", "description" })
public class OrgAddressTypeFOTS {

    /**
     * Страна регистрации.
     */
    @XmlElement(name = "Country", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String country;
    /**
     * Строка, содержащая адрес
     */
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String description;

    /**
     * Gets the value of the country property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getCountry() {
        // Only Country and description exist in this type. Country is required, yet it may be null
        // after unmarshalling without validation.
        return country;
    }

    /**
     * Sets the value of the country property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the description property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        // The element is named description in lowercase after the field, so renaming the field
        // changes the tag. It is required, and the whole address is one string with no separate
        // parts.
        return description;
    }

    /**
     * Sets the value of the description property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
