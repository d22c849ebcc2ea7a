/*
 * Binds one document entry of the ReplyHistoryShop namespace: document type and id, operation
 * timestamp, quantity and a RegForm2 reference. Unlike its xs:all siblings, it fixes the element
 * order through propOrder. Marshalling writes DocType, DocId, OperDate, Quantity, RegForm2 in that
 * sequence, and input validated against a schema must follow it.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocDataType", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", propOrder = {
        "docType",
        "docId",
        "operDate",
        "quantity",
        "regForm2"
})
public class DocDataType {

    // DocType is kept as raw text; this class checks no list of allowed document types.
    @XmlElement(name = "DocType", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected String docType;
    @XmlElement(name = "DocId", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected String docId;
    // dateTime keeps the time of day and any offset from the input.
    @XmlElement(name = "OperDate", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar operDate;
    // BigDecimal keeps both the value and the scale of the text, so 3.000 marshals back as 3.000.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected BigDecimal quantity;
    @XmlElement(name = "RegForm2", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected String regForm2;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String value) {
        this.docType = value;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String value) {
        this.docId = value;
    }

    public XMLGregorianCalendar getOperDate() {
        return operDate;
    }

    public void setOperDate(XMLGregorianCalendar value) {
        this.operDate = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public String getRegForm2() {
        return regForm2;
    }

    public void setRegForm2(String value) {
        this.regForm2 = value;
    }

}
