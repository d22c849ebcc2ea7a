package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for TicketResultType complex type.
 * 
 * <pre>
 * &lt;complexType name="TicketResultType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="Conclusion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ConclusionDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="Comments" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TicketResultType", namespace = "http://fsrar.ru/WEGAIS/Ticket", propOrder = {

})
public class TicketResultType {

    // The schema types Conclusion as xs:string, which @XmlSchemaType records, while the Java side
    // holds it as ConclusionType. All three elements are required under xs:all, so their order is
    // free but any of them may still be null without validation.
    @XmlElement(name = "Conclusion", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    @XmlSchemaType(name = "string")
    protected ru.vallera.pos.egais.documents.ConclusionType conclusion;
    // XMLGregorianCalendar keeps the fields as read. A value without a zone offset has timezone
    // FIELD_UNDEFINED, and toGregorianCalendar() then falls back to the default zone. Normalize
    // before comparing times from different sources.
    @XmlElement(name = "ConclusionDate", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar conclusionDate;
    @XmlElement(name = "Comments", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    protected String comments;

    /**
     * Gets the value of the conclusion property.
     * 
     * @return
     *     possible object is
     *     {@link ConclusionType }
     *     
     */
    public ru.vallera.pos.egais.documents.ConclusionType getConclusion() {
        return conclusion;
    }

    /**
     * Sets the value of the conclusion property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConclusionType }
     *     
     */
    public void setConclusion(ru.vallera.pos.egais.documents.ConclusionType value) {
        this.conclusion = value;
    }

    /**
     * Gets the value of the conclusionDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getConclusionDate() {
        return conclusionDate;
    }

    /**
     * Sets the value of the conclusionDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setConclusionDate(XMLGregorianCalendar value) {
        this.conclusionDate = value;
    }

    /**
     * Gets the value of the comments property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComments() {
        return comments;
    }

    /**
     * Sets the value of the comments property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComments(String value) {
        this.comments = value;
    }

}
