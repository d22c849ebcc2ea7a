package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ЮЛ
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ULType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {})
public class ULType {

    // Shares the ClientRef_v2 namespace with ULReplyType; the separate type name ULType keeps the
    // two distinct in one JAXBContext. Only the address type differs between them.
    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String clientRegId;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String shortName;
    // With nillable = true, a null inn is written as an INN element marked xsi:nil="true" rather
    // than omitted. A nil INN read from XML becomes null.
    @XmlElement(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true, nillable = true)
    protected String inn;
    @XmlElement(name = "KPP", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected String kpp;
    // Without a name attribute, the element takes the field's own name, lowercase "address".
    // Renaming the field therefore renames the element in the XML.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected OrgAddressTypeULFL address;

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
     * @return possible object is {@link OrgAddressTypeULFL }
     */
    public OrgAddressTypeULFL getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value allowed object is {@link OrgAddressTypeULFL }
     */
    public void setAddress(OrgAddressTypeULFL value) {
        this.address = value;
    }

}
