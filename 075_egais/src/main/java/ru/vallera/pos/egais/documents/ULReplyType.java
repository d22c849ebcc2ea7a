package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ЮЛ (ответ)
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ULReplyType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {})
public class ULReplyType {

    // Shares the ClientRef_v2 namespace with ULType, but the distinct type name ULReplyType lets
    // both live in one JAXBContext. It differs from ULType only in the address type.
    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String clientRegId;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String shortName;
    // nillable = true makes a null inn marshal as an INN element carrying xsi:nil="true" instead
    // of being dropped. An incoming nil INN unmarshals to null.
    @XmlElement(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true, nillable = true)
    protected String inn;
    @XmlElement(name = "KPP", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String kpp;
    // No name is given, so the element name defaults to the field name, lowercase "address",
    // unlike its capitalized siblings. Renaming this field changes the XML element.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected OrgAddressTypeULFLReply address;

    /**
     * ID организации в ЕГАИС
     * 
     * @return possible object is {@link String }
     */
    public String getClientRegId() {
        return clientRegId;
    }

    /**
     * Sets the value of the clientRegId property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setClientRegId(String value) {
        this.clientRegId = value;
    }

    /**
     * Полное наименование
     * 
     * @return possible object is {@link String }
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Sets the value of the fullName property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setFullName(String value) {
        this.fullName = value;
    }

    /**
     * Сокращенное наименование
     * 
     * @return possible object is {@link String }
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Sets the value of the shortName property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setShortName(String value) {
        this.shortName = value;
    }

    /**
     * ИНН
     * 
     * @return possible object is {@link String }
     */
    public String getINN() {
        return inn;
    }

    /**
     * Sets the value of the inn property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setINN(String value) {
        this.inn = value;
    }

    /**
     * КПП
     * 
     * @return possible object is {@link String }
     */
    public String getKPP() {
        return kpp;
    }

    /**
     * Sets the value of the kpp property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setKPP(String value) {
        this.kpp = value;
    }

    /**
     * Gets the value of the address property.
     * 
     * @return possible object is {@link OrgAddressTypeULFLReply }
     */
    public OrgAddressTypeULFLReply getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value allowed object is {@link OrgAddressTypeULFLReply }
     */
    public void setAddress(OrgAddressTypeULFLReply value) {
        this.address = value;
    }

}
