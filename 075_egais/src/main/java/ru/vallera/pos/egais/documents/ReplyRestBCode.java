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
 * Ответ на запрос остатков в одном расходном документе
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyRestBCode", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode", propOrder = {
    "restsDate",
    "inform2RegId",
    "markInfo"
})
public class ReplyRestBCode {

    // The propOrder above must name these exact fields. An unknown name makes JAXB fail when it
    // builds the context, and the XML order is RestsDate, Inform2RegId, then MarkInfo.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar restsDate;
    @XmlElement(name = "Inform2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode")
    protected String inform2RegId;
    // MarkInfo repeats directly under the root without a wrapper element.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ReplyRestBCode")
    protected List<AMCforDocType> markInfo;

    /**
     * Gets the value of the restsDate property.
     *
     */
    public XMLGregorianCalendar getRestsDate() {
        return restsDate;
    }

    /**
     * Sets the value of the restsDate property.
     *
     */
    public void setRestsDate(XMLGregorianCalendar value) {
        this.restsDate = value;
    }

    /**
     * Gets the value of the inform2RegId property.
     *
     */
    public String getInform2RegId() {
        return inform2RegId;
    }

    /**
     * Sets the value of the inform2RegId property.
     *
     */
    public void setInform2RegId(String value) {
        this.inform2RegId = value;
    }

    /**
     * Gets the value of the markInfo property.
     *
     */
    public List<AMCforDocType> getMarkInfo() {
        // The list is created lazily, so an absent MarkInfo reads as an empty list, not null. Add
        // entries to the returned live list.
        if (markInfo == null) {
            markInfo = new ArrayList<>();
        }
        return this.markInfo;
    }
}
