/*
 * Binds a ReplyNoAnswerTTN reply made of a consignee string, the reply time and a ttnlist wrapper
 * whose nested Ttnlist class holds NoAnswerType entries. The top-level elements are unordered
 * because propOrder is empty, and Ttnlist is an anonymous local type. To fill one, set a Ttnlist
 * and add entries through getNoAnswer.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoAnswerTTN",  namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", propOrder = {

})
public class NoAnswerTTN {

    @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
    protected String consignee;
    // XmlSchemaType maps the calendar to xs:dateTime, so it is read and written with both its date
    // and time parts.
    @XmlElement(name = "ReplyDate", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar replyDate;
    // With no name given, the element is named ttnlist after the field.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
    protected Ttnlist ttnlist;

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String value) {
        this.consignee = value;
    }

    public XMLGregorianCalendar getReplyDate() {
        return replyDate;
    }

    public void setReplyDate(XMLGregorianCalendar value) {
        this.replyDate = value;
    }

    public Ttnlist getTtnlist() {
        return ttnlist;
    }

    public void setTtnlist(Ttnlist value) {
        this.ttnlist = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "noAnswer"
    })
    public static class Ttnlist {

        // This element is not required. An empty or untouched list writes no NoAnswer elements,
        // and reading a reply without any leaves the list null until getNoAnswer creates it.
        @XmlElement(name = "NoAnswer", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN")
        protected List<NoAnswerType> noAnswer;

        public List<NoAnswerType> getNoAnswer() {
            if (noAnswer == null) {
                noAnswer = new ArrayList<NoAnswerType>();
            }
            return this.noAnswer;
        }

    }

}
