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
@XmlType(name = "OperationBType", namespace = "http://fsrar.ru/WEGAIS/ReplyHistFormB", propOrder = { "docType", "docId", "operation", "quantity", "operDate" })
public class OperationBType {

    // Element names and the ReplyHistFormB namespace must match incoming documents exactly.
    // propOrder lists Java field names, so renaming a field without updating propOrder makes JAXB
    // reject the class when the context is built.
    @XmlElement(name = "DocType", namespace = "http://fsrar.ru/WEGAIS/ReplyHistFormB", required = true)
    protected String    docType;
    // required=true is not checked when unmarshalling without a schema, so this and the other
    // fields can still be null.
    @XmlElement(name = "DocId", namespace = "http://fsrar.ru/WEGAIS/ReplyHistFormB", required = true)
    protected String    docId;
    @XmlElement(name = "Operation", namespace = "http://fsrar.ru/WEGAIS/ReplyHistFormB", required = true)
    protected String    operation;
    // Kept as BigDecimal so decimal quantities round-trip exactly; 0.1 is not turned into
    // 0.1000000000000000055.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyHistFormB", required = true)
    protected BigDecimal       quantity;
    // Bound as xs:dateTime; the time zone field is undefined when the source value carries no
    // offset.
    @XmlElement(name = "OperDate", namespace = "http://fsrar.ru/WEGAIS/ReplyHistFormB", required = true)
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
        this.operation = value;
    }

    /**
     * Gets the value of the quantity property.
     * *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getQuantity() {
        // May be null. Compare with compareTo, since equals treats 1.0 and 1.00 as different.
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
