package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for RequestAddFProducer complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="RequestAddFProducer">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="ClientId" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddFProducer"/>
 *         <element name="RequestNumber" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddFProducer"/>
 *         <element name="RequestDate" type="{http://www.w3.org/2001/XMLSchema}date" namespace="http://fsrar.ru/WEGAIS/RequestAddFProducer"/>
 *         <element name="Content" namespace="http://fsrar.ru/WEGAIS/RequestAddFProducer"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestAddFProducer", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", propOrder = {})
public class RequestAddFProducer {

    // The empty propOrder means xs:all, so the elements are accepted in any order. All four are
    // required by the schema. When marshalling, a null field is omitted rather than rejected, so
    // callers must set each one. Element names such as ClientId are case-sensitive.
    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    protected String clientId;
    @XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    protected String requestNumber;
    // The date schema type makes JAXB write this value in xs:date form, without a time of day.
    // RequestRepealAWO, by contrast, uses dateTime for its RequestDate.
    @XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar requestDate;
    // Content carries an OrgInfoForeignAddType in this request's namespace. It stays null after
    // unmarshalling if the element is missing, since required is not enforced at read time.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", required = true)
    protected OrgInfoForeignAddType content;

    /**
     * Gets the value of the clientId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Sets the value of the clientId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    /**
     * Gets the value of the requestNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRequestNumber() {
        return requestNumber;
    }

    /**
     * Sets the value of the requestNumber property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRequestNumber(String value) {
        this.requestNumber = value;
    }

    /**
     * Gets the value of the requestDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getRequestDate() {
        return requestDate;
    }

    /**
     * Sets the value of the requestDate property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setRequestDate(XMLGregorianCalendar value) {
        this.requestDate = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return possible object is {@link OrgInfoForeignAddType }
     * 
     */
    public OrgInfoForeignAddType getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *            allowed object is {@link OrgInfoForeignAddType }
     * 
     */
    public void setContent(OrgInfoForeignAddType value) {
        this.content = value;
    }

}
