package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OrgInfoForeignReply_v2 complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="OrgInfoForeignReply_v2">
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
@XmlType(name = "OrgInfoForeignReply_v2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = { "fo",
        "ts" })
public class OrgInfoForeignReplyV2
{
    // The element names match OrgInfoForeignAddType, but the namespace is ClientRef_v2. XML from
    // one namespace will not bind to the other class. A null field is not written.
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FOType fo;

    // This reply class holds TSReplyType, while OrgInfoForeignV2 maps the same TS element to
    // TSType. FOType is shared by both classes.
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected TSReplyType ts;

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
