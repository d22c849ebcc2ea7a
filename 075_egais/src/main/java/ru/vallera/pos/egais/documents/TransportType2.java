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
@XmlType(name = "TransportType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2", propOrder = {})
public class TransportType2 {

    // Same type name as TransportType and TransportType3; the TTNSingle_v2 namespace alone keeps
    // this class distinct in a shared JAXBContext. All elements are optional: null fields are
    // omitted on output, and absent elements stay null on input.
    @XmlElement(name = "TRAN_TYPE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trantype;
    // The element names are fixed by the name attributes, not by the field names. Renaming a field
    // is harmless, but editing a name value changes the XML produced and expected.
    @XmlElement(name = "TRAN_COMPANY", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trancompany;
    @XmlElement(name = "TRAN_CAR", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trancar;
    @XmlElement(name = "TRAN_TRAILER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trantrailer;
    @XmlElement(name = "TRAN_CUSTOMER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trancustomer;
    @XmlElement(name = "TRAN_DRIVER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trandriver;
    @XmlElement(name = "TRAN_LOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranloadpoint;
    @XmlElement(name = "TRAN_UNLOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranunloadpoint;
    @XmlElement(name = "TRAN_REDIRECT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranredirect;
    @XmlElement(name = "TRAN_FORWARDER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranforwarder;

    /**
     * Gets the value of the tRANTYPE property.
     * 
     * @return possible object is {@link String }
     */
    public String getTRANTYPE() {
        // Binding uses fields, so these getter and setter names are never consulted by JAXB and
        // exist only for Java code.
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
