package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Транспорт
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransportType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {})
public class TransportType {

    // The type name TransportType is also used by TransportType2 and TransportType3. Only the
    // namespace, TTNSingle here, keeps the three apart within one JAXBContext, so it must not be
    // changed to one of theirs. Every element is optional: a null field is left out of the XML,
    // and a missing element unmarshals to null.
    @XmlElement(name = "TRAN_TYPE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String trantype;
    // The XML names come from the name attributes, not from the field names. Fields can be renamed
    // freely, but changing a name value changes the document.
    @XmlElement(name = "TRAN_COMPANY", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String trancompany;
    @XmlElement(name = "TRAN_CAR", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String trancar;
    @XmlElement(name = "TRAN_TRAILER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String trantrailer;
    @XmlElement(name = "TRAN_CUSTOMER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String trancustomer;
    @XmlElement(name = "TRAN_DRIVER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String trandriver;
    @XmlElement(name = "TRAN_LOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String tranloadpoint;
    @XmlElement(name = "TRAN_UNLOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String tranunloadpoint;
    @XmlElement(name = "TRAN_REDIRECT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String tranredirect;
    @XmlElement(name = "TRAN_FORWARDER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String tranforwarder;

    /**
     * Gets the value of the tRANTYPE property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANTYPE() {
        // Field access is used, so these upper-case getter and setter names play no part in
        // binding; they only serve Java callers.
        return trantype;
    }

    /**
     * Sets the value of the tRANTYPE property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANTYPE(String value) {
        this.trantype = value;
    }

    /**
     * Gets the value of the tRANCOMPANY property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANCOMPANY() {
        return trancompany;
    }

    /**
     * Sets the value of the tRANCOMPANY property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANCOMPANY(String value) {
        this.trancompany = value;
    }

    /**
     * Gets the value of the tRANCAR property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANCAR() {
        return trancar;
    }

    /**
     * Sets the value of the tRANCAR property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANCAR(String value) {
        this.trancar = value;
    }

    /**
     * Gets the value of the tRANTRAILER property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANTRAILER() {
        return trantrailer;
    }

    /**
     * Sets the value of the tRANTRAILER property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANTRAILER(String value) {
        this.trantrailer = value;
    }

    /**
     * Gets the value of the tRANCUSTOMER property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANCUSTOMER() {
        return trancustomer;
    }

    /**
     * Sets the value of the tRANCUSTOMER property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANCUSTOMER(String value) {
        this.trancustomer = value;
    }

    /**
     * Gets the value of the tRANDRIVER property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANDRIVER() {
        return trandriver;
    }

    /**
     * Sets the value of the tRANDRIVER property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANDRIVER(String value) {
        this.trandriver = value;
    }

    /**
     * Gets the value of the tRANLOADPOINT property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANLOADPOINT() {
        return tranloadpoint;
    }

    /**
     * Sets the value of the tRANLOADPOINT property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANLOADPOINT(String value) {
        this.tranloadpoint = value;
    }

    /**
     * Gets the value of the tRANUNLOADPOINT property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANUNLOADPOINT() {
        return tranunloadpoint;
    }

    /**
     * Sets the value of the tRANUNLOADPOINT property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANUNLOADPOINT(String value) {
        this.tranunloadpoint = value;
    }

    /**
     * Gets the value of the tRANREDIRECT property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANREDIRECT() {
        return tranredirect;
    }

    /**
     * Sets the value of the tRANREDIRECT property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANREDIRECT(String value) {
        this.tranredirect = value;
    }

    /**
     * Gets the value of the tRANFORWARDER property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANFORWARDER() {
        return tranforwarder;
    }

    /**
     * Sets the value of the tRANFORWARDER property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTRANFORWARDER(String value) {
        this.tranforwarder = value;
    }

}
