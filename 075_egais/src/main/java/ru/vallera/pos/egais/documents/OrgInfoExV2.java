package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * *
 * Расширение для Наименования, Адресной информации и состояния организации.
 * *
 * <p>
 * Java class for OrgInfoEx_v2 complex type.
 * *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoEx_v2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {})
public class OrgInfoExV2 {

    // The empty propOrder makes this an xs:all group, so child elements may come in any order,
    // each at most once. Identity is optional and null when absent.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String              identity;
    @XmlElement(name = "OrgInfoV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
    protected OrgInfoReplyV2      orgInfoV2;
    // No name is given, so the wrapper element is literally addresslist, in lowercase.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected Addresslist         addresslist;
    /**
     * Активность контрагента.
     */
    @XmlElementRef(name = "State", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", type = JAXBElement.class, required = false)
    protected JAXBElement<String> state;
    /**
     * Версия WB контрагента.
     */
    @XmlElementRef(name = "VersionWB", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", type = JAXBElement.class, required = false)
    protected JAXBElement<String> versionWB;
    /**
     * Есть минимум одна лицензия
     */
    @XmlElementRef(name = "isLicense", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", type = JAXBElement.class, required = false)
    protected JAXBElement<Boolean> isLicense;

    /**
     * Gets the value of the identity property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIdentity(String value) {
        this.identity = value;
    }

    /**
     * Gets the value of the orgInfoV2 property.
     * *
     * @return possible object is
     * {@link OrgInfoReplyV2 }
     */
    public OrgInfoReplyV2 getOrgInfoV2() {
        return orgInfoV2;
    }

    /**
     * Sets the value of the orgInfoV2 property.
     * *
     * @param value allowed object is
     *              {@link OrgInfoReplyV2 }
     */
    public void setOrgInfoV2(OrgInfoReplyV2 value) {
        this.orgInfoV2 = value;
    }

    /**
     * Gets the value of the addresslist property.
     * *
     * @return possible object is
     * {@link Addresslist }
     */
    public Addresslist getAddresslist() {
        return addresslist;
    }

    /**
     * Sets the value of the addresslist property.
     * *
     * @param value allowed object is
     *              {@link Addresslist }
     */
    public void setAddresslist(Addresslist value) {
        this.addresslist = value;
    }

    /**
     * Gets the value of the state property.
     * *
     * @return possible object is
     * {@link String }
     */
    public JAXBElement<String> getState() {
        // State, VersionWB and isLicense are JAXBElement wrappers so that absent and nil can be
        // told apart. Null means the element was missing; a wrapper whose isNil() is true means it
        // was present but nil. Read the value with getValue().
        return state;
    }

    /**
     * Sets the value of the state property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setState(JAXBElement<String> value) {
        // The wrapper must carry the QName of State in the ClientRef_v2 namespace; JAXB resolves
        // these fields through an element declaration registered for that name.
        this.state = value;
    }

    /**
     * Gets the value of the versionWB property.
     * *
     * @return possible object is
     * {@link String }
     */
    public JAXBElement<String> getVersionWB() {
        return versionWB;
    }

    /**
     * Sets the value of the versionWB property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersionWB(JAXBElement<String> value) {
        this.versionWB = value;
    }

    /**
     * Gets the value of the isLicense property.
     * *
     * @return possible object is
     * {@link Boolean }
     */
    public JAXBElement<Boolean> getIsLicense() {
        // Even when the wrapper is non-null, getValue() may be null for a nil element, so unboxing
        // it directly can throw.
        return isLicense;
    }

    /**
     * Sets the value of the isLicense property.
     * *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setIsLicense(JAXBElement<Boolean> value) {
        this.isLicense = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "address" })
    public static class Addresslist {

        // Each address element inside addresslist becomes one entry, kept in document order.
        @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", required = true)
        protected List<OrgAddressType2> address;

        /**
         * Gets the value of the address property.
         * *
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the address property.
         * *
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getAddress().add(newItem);
         * </pre>
         * *
         * *
         * <p>
         * Objects of the following type(s) are allowed in the list {@link OrgAddressType2 }
         * *
         * *
         */
        public List<OrgAddressType2> getAddress() {
            // Created on first access, so this getter never returns null and callers can add items
            // without a check. An addresslist read from XML with no address elements yields an
            // empty list rather than null.
            if (address == null) {
                address = new ArrayList<OrgAddressType2>();
            }
            return this.address;
        }

    }
}
