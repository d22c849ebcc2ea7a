package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for TicketType complex type.
 * 
 * <pre>
 * &lt;complexType name="TicketType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="TicketDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="Identity" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DocId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TransportId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="RegID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DocHash" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DocType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Result" type="{http://fsrar.ru/WEGAIS/Ticket}TicketResultType" minOccurs="0"/>
 *         &lt;element name="OperationResult" type="{http://fsrar.ru/WEGAIS/Ticket}OperationResultType" minOccurs="0"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TicketType", namespace = "http://fsrar.ru/WEGAIS/Ticket", propOrder = {

})
public class TicketType {

    // Under xs:all, order is free. Every element except DocId and TransportId is optional, and an
    // absent one leaves its field null. TicketDate is a dateTime; one read without a zone offset
    // has timezone FIELD_UNDEFINED.
    @XmlElement(name = "TicketDate", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar ticketDate;
    // Identity is optional and stays null when not sent.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String identity;
    // DocId and TransportId are the only required elements. Even they can be null after
    // unmarshalling unless a schema is applied.
    @XmlElement(name = "DocId", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    protected String docId;
    @XmlElement(name = "TransportId", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    protected String transportId;
    // The field is regID and the element is RegID; the explicit name keeps the XML spelling if the
    // field is renamed.
    @XmlElement(name = "RegID", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String regID;
    // DocHash is carried as received text; nothing in this class computes or checks it.
    @XmlElement(name = "DocHash", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String docHash;
    @XmlElement(name = "DocType", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected String docType;
    // Result and OperationResult are independent optional elements. A ticket may hold either one,
    // both or neither, so readers must null-check each separately.
    @XmlElement(name = "Result", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected TicketResultType result;
    // OperationResult is written only when non-null; setting it to null drops the element from the
    // output.
    @XmlElement(name = "OperationResult", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    protected OperationResultType operationResult;

    /**
     * Gets the value of the ticketDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTicketDate() {
        return ticketDate;
    }

    /**
     * Sets the value of the ticketDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTicketDate(XMLGregorianCalendar value) {
        this.ticketDate = value;
    }

    /**
     * Gets the value of the identity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentity(String value) {
        this.identity = value;
    }

    /**
     * Gets the value of the docId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocId() {
        return docId;
    }

    /**
     * Sets the value of the docId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocId(String value) {
        this.docId = value;
    }

    /**
     * Gets the value of the transportId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransportId() {
        return transportId;
    }

    /**
     * Sets the value of the transportId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransportId(String value) {
        this.transportId = value;
    }

    /**
     * Gets the value of the regID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRegID() {
        return regID;
    }

    /**
     * Sets the value of the regID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRegID(String value) {
        this.regID = value;
    }

    /**
     * Gets the value of the docHash property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocHash() {
        return docHash;
    }

    /**
     * Sets the value of the docHash property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocHash(String value) {
        this.docHash = value;
    }

    /**
     * Gets the value of the docType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocType() {
        return docType;
    }

    /**
     * Sets the value of the docType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocType(String value) {
        this.docType = value;
    }

    /**
     * Gets the value of the result property.
     * 
     * @return
     *     possible object is
     *     {@link TicketResultType }
     *     
     */
    public TicketResultType getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     * @param value
     *     allowed object is
     *     {@link TicketResultType }
     *     
     */
    public void setResult(TicketResultType value) {
        this.result = value;
    }

    /**
     * Gets the value of the operationResult property.
     * 
     * @return
     *     possible object is
     *     {@link OperationResultType }
     *     
     */
    public OperationResultType getOperationResult() {
        return operationResult;
    }

    /**
     * Sets the value of the operationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link OperationResultType }
     *     
     */
    public void setOperationResult(OperationResultType value) {
        this.operationResult = value;
    }

}
