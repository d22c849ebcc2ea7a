package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 *               2.1 Ответ с датой последней загрузки справочника организаций
 *     
 * 
 * <p>Java class for ReplyClientVersion complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyClientVersion">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyClientVersion}VersionDate"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyClientVersion}Client"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyClientVersion", namespace = "http://fsrar.ru/WEGAIS/ReplyClientVersion", propOrder = {
    "versionDate",
    "client"
})
public class ReplyClientVersion
{

    // Bound as xs:dateTime, so the time of day and any offset are kept. An absent element is not
    // rejected unless a schema validates the input; expect null.
    @XmlElement(name = "VersionDate", namespace = "http://fsrar.ru/WEGAIS/ReplyClientVersion", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar versionDate;
    // Not marked required, so a reply without Client unmarshals with this field null; callers must
    // check before use.
    @XmlElement(name = "Client", namespace = "http://fsrar.ru/WEGAIS/ReplyClientVersion")
    protected OrgInfoV2 client;

    /**
     * Gets the value of the versionDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getVersionDate() {
        return versionDate;
    }

    /**
     * Sets the value of the versionDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setVersionDate(XMLGregorianCalendar value) {
        // The mutable calendar is stored as given, not copied.
        this.versionDate = value;
    }

    /**
     * Gets the value of the client property.
     * 
     * @return
     *     possible object is
     *     {@link OrgInfoV2 }
     *     
     */
    public OrgInfoV2 getClient() {
        return client;
    }

    /**
     * Sets the value of the client property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrgInfoV2 }
     *     
     */
    public void setClient(OrgInfoV2 value) {
        this.client = value;
    }

}
