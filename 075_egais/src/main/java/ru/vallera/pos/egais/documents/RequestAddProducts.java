package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for RequestAddProducts complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="RequestAddProducts">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="ClientId" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="RequestNumber" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="RequestDate" type="{http://www.w3.org/2001/XMLSchema}date" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *         <element name="Content" type="{http://fsrar.ru/WEGAIS/RequestAddProducts}RequestAddSSPPositionType" namespace="http://fsrar.ru/WEGAIS/RequestAddProducts"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestAddProducts", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", propOrder = {})
public class RequestAddProducts {

    // xs:all binding: the elements may arrive in any order, and the field order here does not
    // matter. Required only shapes a schema; a field left null is dropped from the marshalled XML
    // instead of raising an error.
    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String clientId;
    @XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected String requestNumber;
    // Marked as xs:date, so only the calendar date is written; any time part set on the calendar
    // is not part of this lexical form.
    @XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar requestDate;
    // Content's type, RequestAddSSPPositionType, is declared in the same RequestAddProducts
    // namespace. Its elements must therefore use that namespace too, or they will not bind.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/RequestAddProducts", required = true)
    protected RequestAddSSPPositionType content;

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
     * @return possible object is {@link RequestAddSSPPositionType }
     * 
     */
    public RequestAddSSPPositionType getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *            allowed object is {@link RequestAddSSPPositionType }
     * 
     */
    public void setContent(RequestAddSSPPositionType value) {
        this.content = value;
    }

}
