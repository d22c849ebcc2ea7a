package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The empty propOrder leaves InformF2RegId, HistForm2Date and HistoryF2 unordered. Fields are
 * bound directly, not through the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyHistForm2", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", propOrder = {
    
})
public class ReplyHistForm2 {

    // Unlike HistForm2Date, this element is optional, so getInformF2RegId can return null even
    // when a history is present.
    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2")
    protected String informF2RegId;
    @XmlElement(name = "HistForm2Date", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar histForm2Date;
    @XmlElement(name = "HistoryF2", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2", required = true)
    protected HistoryF2 historyF2;

    /**
     * Gets the value of the informF2RegId property.
     *
     */
    public String getInformF2RegId() {
        return informF2RegId;
    }

    /**
     * Sets the value of the informF2RegId property.
     *
     */
    public void setInformF2RegId(String value) {
        this.informF2RegId = value;
    }

    /**
     * Gets the value of the histForm2Date property.
     *
     */
    public XMLGregorianCalendar getHistForm2Date() {
        return histForm2Date;
    }

    /**
     * Sets the value of the histForm2Date property.
     *
     */
    public void setHistForm2Date(XMLGregorianCalendar value) {
        this.histForm2Date = value;
    }

    /**
     * Gets the value of the historyF2 property.
     *
     */
    public HistoryF2 getHistoryF2() {
        return historyF2;
    }

    /**
     * Sets the value of the historyF2 property.
     *
     */
    public void setHistoryF2(HistoryF2 value) {
        this.historyF2 = value;
    }


    // This is an anonymous type for the HistoryF2 element. Its OperationB children use the same
    // namespace as the enclosing reply.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "operationB"
    })
    public static class HistoryF2 {

        @XmlElement(name = "OperationB", namespace = "http://fsrar.ru/WEGAIS/ReplyHistForm2")
        protected List<OperationBType2> operationB;

        /**
         * Gets the value of the operationB property.
         *
         */
        public List<OperationBType2> getOperationB() {
            // The list is created on first access, so this getter never returns null. A missing
            // list and an empty one both read as an empty list. There is no setter, so callers add
            // entries to the returned live list.
            if (operationB == null) {
                operationB = new ArrayList<>();
            }
            return this.operationB;
        }
    }
}
