package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for OrgLicenseType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * <pre>
 * &lt;complexType name="OrgLicenseType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="number" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="datefrom" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *         &lt;element name="dateto" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *         &lt;element name="orgdistribute" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgLicenseType", namespace = "http://fsrar.ru/WEGAIS/ClientRef", propOrder = { "number",
        "datefrom",
        "dateto",
        "orgdistribute" } )
public class OrgLicenseType
{

    // No name attribute is given, so the element names come from the field names, such as
    // "number". Renaming a field changes the XML. The number, datefrom and dateto elements are
    // required, and propOrder fixes their sequence.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    protected String number;

    // The field is mapped to xs:date, so only a calendar date belongs here. The setter accepts
    // null without complaint despite required=true.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar datefrom;

    // The setter keeps the caller's calendar object itself. XMLGregorianCalendar is mutable, so
    // changing that object later also changes what is written.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dateto;

    // orgdistribute is the only optional element. A null value omits it, and it is always written
    // last.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String orgdistribute;

    /**
     * Gets the value of the number property.
     * 
     * @return possible string is
     * 
     */
    public String getNumber()
    {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     * @param value
     *            allowed string is
     * 
     */
    public void setNumber( String value )
    {
        this.number = value;
    }

    /**
     * Gets the value of the datefrom property.
     * 
     * @return possible object is
     * 
     *         {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getDatefrom()
    {
        return datefrom;
    }

    /**
     * Sets the value of the datefrom property.
     * 
     * @param value
     *            allowed object is
     * 
     *            {@link XMLGregorianCalendar }
     * 
     */
    public void setDatefrom( XMLGregorianCalendar value )
    {
        this.datefrom = value;
    }

    /**
     * Gets the value of the dateto property.
     * 
     * @return possible object is
     * 
     *         {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getDateto()
    {
        return dateto;
    }

    /**
     * Sets the value of the dateto property.
     * 
     * @param value
     *            allowed object is
     * 
     *            {@link XMLGregorianCalendar }
     * 
     */
    public void setDateto( XMLGregorianCalendar value )
    {
        this.dateto = value;
    }

    /**
     * Gets the value of the orgdistribute property.
     * 
     * @return possible string is
     * 
     */
    public String getOrgdistribute()
    {
        return orgdistribute;
    }

    /**
     * Sets the value of the orgdistribute property.
     * 
     * @param value
     *            allowed string is
     * 
     */
    public void setOrgdistribute( String value )
    {
        this.orgdistribute = value;
    }

}
