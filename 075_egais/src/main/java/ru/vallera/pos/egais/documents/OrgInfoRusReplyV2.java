package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OrgInfoRusReply_v2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="OrgInfoRusReply_v2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}UL" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ClientRef_v2}FL" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoRusReply_v2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {
    "ul",
    "fl"
})
public class OrgInfoRusReplyV2 {

    // This is the reply counterpart of OrgInfoRusV2. It has the same UL and FL element names in
    // ClientRef_v2, but holds ULReplyType and FLReplyType. A null field is left out of the output.
    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULReplyType ul;
    // FL is written after UL, as propOrder requires. Setting both is not prevented here, and both
    // are then written.
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLReplyType fl;

    /**
     * Gets the value of the ul property.
     * 
     * @return
     *     possible object is
     *     {@link ULReplyType }
     *     
     */
    public ULReplyType getUL() {
        return ul;
    }

    /**
     * Sets the value of the ul property.
     * 
     * @param value
     *     allowed object is
     *     {@link ULReplyType }
     *     
     */
    public void setUL(ULReplyType value) {
        this.ul = value;
    }

    /**
     * Gets the value of the fl property.
     * 
     * @return
     *     possible object is
     *     {@link FLReplyType }
     *     
     */
    public FLReplyType getFL() {
        return fl;
    }

    /**
     * Sets the value of the fl property.
     * 
     * @param value
     *     allowed object is
     *     {@link FLReplyType }
     *     
     */
    public void setFL(FLReplyType value) {
        this.fl = value;
    }

}
