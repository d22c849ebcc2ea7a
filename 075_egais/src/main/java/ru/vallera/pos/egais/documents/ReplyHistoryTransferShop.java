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
 * Ответ на запрос истории перемещений
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyHistoryTransferShop", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", propOrder = {
    
})
public class ReplyHistoryTransferShop {

    // The namespace is ReplyHistoryShop rather than the class name. Incoming documents are matched
    // on this exact URI.
    @XmlElement(name = "ReplyDate", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar replyDate;
    // No element name is given, so the XML name is taken from the field, "monthReport". Renaming
    // this field renames the element.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected String monthReport;
    // The same rule applies here: the element is "yearReport". Both values are plain strings, so
    // no month or year range is checked.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected String yearReport;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected String alcCode;
    // The required flag is not enforced here, so getHistory can return null when the element is
    // missing.
    @XmlElement(name = "History", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop", required = true)
    protected History history;

    /**
     * Gets the value of the replyDate property.
     *
     */
    public XMLGregorianCalendar getReplyDate() {
        return replyDate;
    }

    /**
     * Sets the value of the replyDate property.
     *
     */
    public void setReplyDate(XMLGregorianCalendar value) {
        this.replyDate = value;
    }

    /**
     * Gets the value of the monthReport property.
     *
     */
    public String getMonthReport() {
        return monthReport;
    }

    /**
     * Sets the value of the monthReport property.
     *
     */
    public void setMonthReport(String value) {
        this.monthReport = value;
    }

    /**
     * Gets the value of the yearReport property.
     *
     */
    public String getYearReport() {
        return yearReport;
    }

    /**
     * Sets the value of the yearReport property.
     *
     */
    public void setYearReport(String value) {
        this.yearReport = value;
    }

    /**
     * Gets the value of the alcCode property.
     *
     */
    public String getAlcCode() {
        return alcCode;
    }

    /**
     * Sets the value of the alcCode property.
     *
     */
    public void setAlcCode(String value) {
        this.alcCode = value;
    }

    /**
     * Gets the value of the history property.
     *
     */
    public History getHistory() {
        return history;
    }

    /**
     * Sets the value of the history property.
     *
     */
    public void setHistory(History value) {
        this.history = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "docData"
    })
    public static class History {

        // DocData repeats inside History with no further wrapper, one entry per document.
        @XmlElement(name = "DocData", namespace = "http://fsrar.ru/WEGAIS/ReplyHistoryShop")
        protected List<DocDataType> docData;

        /**
         * Gets the value of the docData property.
         *
         */
        public List<DocDataType> getDocData() {
            // The list is created lazily, so callers always get a list and never null. Entries are
            // added to this live list, since there is no setter.
            if (docData == null) {
                docData = new ArrayList<>();
            }
            return this.docData;
        }
    }
}
