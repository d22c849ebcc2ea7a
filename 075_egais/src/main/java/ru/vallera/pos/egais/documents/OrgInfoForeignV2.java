package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OrgInfoForeign_v2 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="OrgInfoForeign_v2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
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
@XmlType(name = "OrgInfoForeign_v2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = { "fo", "ts" })
public class OrgInfoForeignV2
{
    // This field name must stay in step with propOrder, which writes FO before TS. Both elements
    // are optional, so null means the element is absent.
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FOType fo;

    // This field uses TSType, not the TSReplyType of OrgInfoForeignReplyV2, even though both map
    // to the same TS element in ClientRef_v2.
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected TSType ts;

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
     * @return possible object is {@link TSType }
     * 
     */
    public TSType getTS()
    {
        return ts;
    }

    /**
     * Sets the value of the ts property.
     * 
     * @param value
     *            allowed object is {@link TSType }
     * 
     */
    public void setTS( TSType value )
    {
        this.ts = value;
    }

}
