package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OrgInfoForeignAddType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="OrgInfoForeignAddType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RequestAddFProducer}FO" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RequestAddFProducer}TS" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoForeignAddType", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", propOrder = {
        "fo",
        "ts" })
public class OrgInfoForeignAddType
{
    // Access is FIELD, so JAXB reads and writes these fields directly and never calls the getters
    // or setters. The propOrder entries are these field names, so renaming a field means changing
    // propOrder too.
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer")
    protected AddFOType fo;

    // Both FO and TS are optional in the RequestAddFProducer namespace. A null field is left out
    // of the output, and nothing here stops a caller from setting both.
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer")
    protected AddTSType ts;

    /**
     * Gets the value of the fo property.
     * 
     * @return possible object is {@link AddFOType }
     * 
     */
    public AddFOType getFO()
    {
        return fo;
    }

    /**
     * Sets the value of the fo property.
     * 
     * @param value
     *            allowed object is {@link AddFOType }
     * 
     */
    public void setFO( AddFOType value )
    {
        this.fo = value;
    }

    /**
     * Gets the value of the ts property.
     * 
     * @return possible object is {@link AddTSType }
     * 
     */
    public AddTSType getTS()
    {
        return ts;
    }

    /**
     * Sets the value of the ts property.
     * 
     * @param value
     *            allowed object is {@link AddTSType }
     * 
     */
    public void setTS( AddTSType value )
    {
        this.ts = value;
    }

}
