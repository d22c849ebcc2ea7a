package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AddFOType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddFOType", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", propOrder = {

})
public class AddFOType {

    // The empty propOrder lets these four children appear in any order. LocalClientCode is
    // optional, and null omits it.
    @XmlElement(name = "LocalClientCode", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer")
    protected String localClientCode;
    // Required by the schema, though JAXB itself does not block a null value on write.
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer")
    protected String shortName;
    // No name is given, so the element name defaults to the field name "address", in lower case
    // unlike its siblings. Renaming this field changes the XML element name.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    protected OrgAddressTypeFOTS address;

    /**
     * Gets the value of the localClientCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocalClientCode() {
        return localClientCode;
    }

    /**
     * Sets the value of the localClientCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocalClientCode(String value) {
        this.localClientCode = value;
    }

    /**
     * Gets the value of the fullName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Sets the value of the fullName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFullName(String value) {
        this.fullName = value;
    }

    /**
     * Gets the value of the shortName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Sets the value of the shortName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShortName(String value) {
        this.shortName = value;
    }

    /**
     * Gets the value of the address property.
     * 
     * @return
     *     possible object is
     *     {@link OrgAddressTypeFOTS }
     *     
     */
    public OrgAddressTypeFOTS getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrgAddressTypeFOTS }
     *     
     */
    public void setAddress(OrgAddressTypeFOTS value) {
        this.address = value;
    }

}
