package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OrgInfoReply_v2 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="OrgInfoReply_v2">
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
@XmlType(name = "OrgInfoReply_v2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = { "ul", "fl",
        "fo", "ts" })
public class OrgInfoReplyV2
{
    // propOrder fixes the write order as UL, FL, FO, TS. Every element is optional, so a null
    // field is omitted. Nothing here checks that only one of them is filled, so a caller can set
    // several and all of them are written.
    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULReplyType ul;

    // UL, FL and TS use reply types, which differ from the ULType, FLType and TSType in OrgInfoV2
    // under the same element names.
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLReplyType fl;

    // FO uses the same FOType as the request classes, so one FO value fits both.
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FOType fo;

    // TS comes last in the sequence. A null value writes no TS element.
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected TSReplyType ts;

    /**
     * Gets the value of the ul property.
     * 
     * @return possible object is {@link ULReplyType }
     * 
     */
    public ULReplyType getUL()
    {
        return ul;
    }

    /**
     * Sets the value of the ul property.
     * 
     * @param value
     *            allowed object is {@link ULReplyType }
     * 
     */
    public void setUL( ULReplyType value )
    {
        this.ul = value;
    }

    /**
     * Gets the value of the fl property.
     * 
     * @return possible object is {@link FLReplyType }
     * 
     */
    public FLReplyType getFL()
    {
        return fl;
    }

    /**
     * Sets the value of the fl property.
     * 
     * @param value
     *            allowed object is {@link FLReplyType }
     * 
     */
    public void setFL( FLReplyType value )
    {
        this.fl = value;
    }

    /**
     * Gets the value of the fo property.
     * 
     * @return possible object is {@link FOType }
     * 
     */
    public FOType getFO()
    {
        return fo;
    }

    /**
     * Sets the value of the fo property.
     * 
     * @param value
     *            allowed object is {@link FOType }
     * 
     */
    public void setFO( FOType value )
    {
        this.fo = value;
    }

    /**
     * Gets the value of the ts property.
     * 
     * @return possible object is {@link TSReplyType }
     * 
     */
    public TSReplyType getTS()
    {
        return ts;
    }

    /**
     * Sets the value of the ts property.
     * 
     * @param value
     *            allowed object is {@link TSReplyType }
     * 
     */
    public void setTS( TSReplyType value )
    {
        this.ts = value;
    }

}
