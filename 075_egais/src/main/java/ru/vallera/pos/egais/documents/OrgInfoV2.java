package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OrgInfo_v2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="OrgInfo_v2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}UL" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}FL" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}FO" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}TS" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfo_v2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {
    "ul",
    "fl",
    "fo",
    "ts"
})
public class OrgInfoV2 {

    // The write order is UL, FL, FO, TS, taken from propOrder, which lists these field names. A
    // renamed field has to be renamed there too. Every element is optional, and a null field is
    // simply omitted.
    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULType ul;
    // This class uses the request types ULType, FLType and TSType. OrgInfoReplyV2 maps the same
    // element names to reply types.
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLType fl;
    // FOType is shared with the reply classes. Setting FO alongside UL or FL is not checked here.
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FOType fo;
    // TS is last in the sequence. Null writes no element.
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected TSType ts;

    /**
     * Gets the value of the ul property.
     * 
     * @return
     *     possible object is
     *     {@link ULType }
     *     
     */
    public ULType getUL() {
        return ul;
    }

    /**
     * Sets the value of the ul property.
     * 
     * @param value
     *     allowed object is
     *     {@link ULType }
     *     
     */
    public void setUL(ULType value) {
        this.ul = value;
    }

    /**
     * Gets the value of the fl property.
     * 
     * @return
     *     possible object is
     *     {@link FLType }
     *     
     */
    public FLType getFL() {
        return fl;
    }

    /**
     * Sets the value of the fl property.
     * 
     * @param value
     *     allowed object is
     *     {@link FLType }
     *     
     */
    public void setFL(FLType value) {
        this.fl = value;
    }

    /**
     * Gets the value of the fo property.
     * 
     * @return
     *     possible object is
     *     {@link FOType }
     *     
     */
    public FOType getFO() {
        return fo;
    }

    /**
     * Sets the value of the fo property.
     * 
     * @param value
     *     allowed object is
     *     {@link FOType }
     *     
     */
    public void setFO(FOType value) {
        this.fo = value;
    }

    /**
     * Gets the value of the ts property.
     * 
     * @return
     *     possible object is
     *     {@link TSType }
     *     
     */
    public TSType getTS() {
        return ts;
    }

    /**
     * Sets the value of the ts property.
     * 
     * @param value
     *     allowed object is
     *     {@link TSType }
     *     
     */
    public void setTS(TSType value) {
        this.ts = value;
    }

}
