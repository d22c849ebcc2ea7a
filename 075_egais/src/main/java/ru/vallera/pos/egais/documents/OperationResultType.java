package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * *
 * Результат обработки запроса.
 * Платформа тикетов.
 * *
 * <p>
 * Java class for OperationResultType complex type.
 * *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationResultType", namespace = "http://fsrar.ru/WEGAIS/Ticket", propOrder = {})
public class OperationResultType {

    /**
     * Наименование запроса из ЕГАИС.
     */
    @XmlElement(name = "OperationName", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    protected String         operationName;
    /**
     * Результат из ЕГАИС.
     */
    @XmlElement(name = "OperationResult", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    @XmlSchemaType(name = "string")
    protected ConclusionType operationResult;
    /**
     * Описание результата.
     */
    @XmlElement(name = "OperationComment", namespace = "http://fsrar.ru/WEGAIS/Ticket", required = true)
    protected String         operationComment;
    /**
     * Время завершения операции.
     */
    @XmlElement(name = "OperationDate", namespace = "http://fsrar.ru/WEGAIS/Ticket")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar operationDate;

    /**
     * Gets the value of the operationName property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getOperationName() {
        // The empty propOrder maps this type to an xs:all group. The four elements may arrive in
        // any order, each at most once.
        return operationName;
    }

    /**
     * Sets the value of the operationName property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOperationName(String value) {
        this.operationName = value;
    }

    /**
     * Gets the value of the operationResult property.
     * *
     * @return possible object is
     * {@link ConclusionType }
     */
    public ConclusionType getOperationResult() {
        // The OperationResult text is bound to ConclusionType. This returns null when the element
        // is missing.
        return operationResult;
    }

    /**
     * Sets the value of the operationResult property.
     * *
     * @param value allowed object is
     *              {@link ConclusionType }
     */
    public void setOperationResult(ConclusionType value) {
        // Setting null makes the marshaller omit the element, and the output then fails schema
        // validation because the element is required.
        this.operationResult = value;
    }

    /**
     * Gets the value of the operationComment property.
     * *
     * @return possible object is
     * {@link String }
     */
    public String getOperationComment() {
        // OperationComment is required by the schema, but unmarshalling without validation does
        // not check it, so null is possible.
        return operationComment;
    }

    /**
     * Sets the value of the operationComment property.
     * *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOperationComment(String value) {
        this.operationComment = value;
    }

    /**
     * Gets the value of the operationDate property.
     * *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getOperationDate() {
        // OperationDate is the only optional element of this type; a ticket without it leaves this
        // null.
        return operationDate;
    }

    /**
     * Sets the value of the operationDate property.
     * *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setOperationDate(XMLGregorianCalendar value) {
        this.operationDate = value;
    }

}
