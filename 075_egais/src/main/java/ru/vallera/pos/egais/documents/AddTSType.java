package ru.vallera.pos.egais.documents;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AddTSType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddTSType", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", propOrder = {

})
public class AddTSType {

    // As in AddFOType, the empty propOrder means the children have no fixed order. Null omits
    // LocalClientCode.
    @XmlElement(name = "LocalClientCode", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer")
    protected String localClientCode;
    // Required in the schema only; a null value is silently left out when marshalling.
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer")
    protected String shortName;
    // Bound through XmlElementRef as a JAXBElement. A null field omits TSNUM entirely, while a
    // JAXBElement carries the element name and can carry a nil flag. A matching XmlElementDecl for
    // TSNUM in this namespace must be known to the JAXB context, or the reference cannot be
    // resolved.
    @XmlElementRef(name = "TSNUM", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tsnum;
    // No name is given, so the element name defaults to the lower-case field name "address".
    // Renaming the field changes the XML.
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
     * Gets the value of the tsnum property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTSNUM() {
        return tsnum;
    }

    /**
     * Sets the value of the tsnum property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTSNUM(JAXBElement<String> value) {
        this.tsnum = value;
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
