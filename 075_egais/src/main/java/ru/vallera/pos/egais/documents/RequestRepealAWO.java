package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for RequestRepealAWO complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="RequestRepealAWO">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="ClientId" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestRepealAWO"/>
 *         <element name="RequestNumber" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestRepealAWO"/>
 *         <element name="RequestDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" namespace="http://fsrar.ru/WEGAIS/RequestRepealAWO"/>
 *         <element name="AWORegId" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/RequestRepealAWO"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestRepealAWO", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO", propOrder = {})
public class RequestRepealAWO {

    // The empty propOrder maps to xs:all, so the elements may come in any order. All four are
    // required by the schema, but JAXB does not check that; a null field is simply not written.
    @XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO", required = true)
    protected String clientId;
    @XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO", required = true)
    protected String requestNumber;
    // This RequestDate is a dateTime, so its time part is written. RequestAddProducts and
    // RequestAddFProducer use a plain date for the same element name.
    @XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar requestDate;
    // The element name is AWORegId, in this request's namespace. The accessors getAWORegId and
    // setAWORegId do not take part in binding, because access is by field.
    @XmlElement(name = "AWORegId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealAWO", required = true)
    protected String awoRegId;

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
     * Gets the value of the awoRegId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAWORegId() {
        return awoRegId;
    }

    /**
     * Sets the value of the awoRegId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAWORegId(String value) {
        this.awoRegId = value;
    }

}
