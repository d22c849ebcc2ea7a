package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * *
 * <p>
 * Java class for OperationBType complex type.
 * *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationBType", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", propOrder = { "docType", "docId", "operation", "quantity", "operDate" })
public class OperationBType2 {

    // The XML type name is OperationBType, the same as in OperationBType. Only the ReplyHistForm2
    // namespace keeps the two apart, which lets both classes live in one JAXB context. Changing
    // either namespace can make them clash.
    @XmlElement(name = "DocType", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    protected String    docType;
    // Not enforced when reading without schema validation, so any of these fields can be null
    // after unmarshalling.
    @XmlElement(name = "DocId", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    protected String    docId;
    @XmlElement(name = "Operation", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    protected String    operation;
    // BigDecimal keeps the scale given in the document. 5 and 5.000 are unequal under equals and
    // should be compared with compareTo.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    protected BigDecimal       quantity;
    // Bound as xs:dateTime. An XMLGregorianCalendar without an offset reports its time zone as
    // undefined.
    @XmlElement(name = "OperDate", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar operDate;

    /**
     * Gets the value of the docType property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getDocType() {
        return docType;
    }

    /**
     * Sets the value of the docType property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocType(String value) {
        this.docType = value;
    }

    /**
     * Gets the value of the docId property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getDocId() {
        return docId;
    }

    /**
     * Sets the value of the docId property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocId(String value) {
        this.docId = value;
    }

    /**
     * Gets the value of the operation property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOperation(String value) {
        // Operation is free text; nothing here restricts it to a set of values.
        this.operation = value;
    }

    /**
     * Gets the value of the quantity property.
     * *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    /**
     * Gets the value of the operDate property.
     * *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getOperDate() {
        return operDate;
    }

    /**
     * Sets the value of the operDate property.
     * *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setOperDate(XMLGregorianCalendar value) {
        this.operDate = value;
    }

}
