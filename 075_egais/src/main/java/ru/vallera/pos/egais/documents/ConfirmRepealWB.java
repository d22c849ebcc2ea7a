/*
 * Binds a confirmation of the ConfirmRepealWB namespace: an optional Identity string followed by a
 * required Header. The header carries the conclusion, a confirmation number and date, the WBRegId
 * it refers to and an optional note. JAXB fills the fields directly on unmarshalling and reads
 * them on marshalling.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfirmRepealWB", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", propOrder = {
        "identity",
        "header"
})
public class ConfirmRepealWB {

    // Identity has no required flag, so it may be absent, and it is written only when non-null.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", required = true)
    protected ConfirmRepealWB.Header header;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ConfirmRepealWB.Header getHeader() {
        return header;
    }

    public void setHeader(ConfirmRepealWB.Header value) {
        this.header = value;
    }


    // The empty type name makes Header an anonymous type local to its element, and the empty
    // propOrder maps its children to xs:all so they may come in any order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Header {

        // The string schema type means the ConclusionType3 value travels as plain text in the XML.
        @XmlElement(name = "IsConfirm", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", required = true)
        @XmlSchemaType(name = "string")
        protected ConclusionType3 isConfirm;
        @XmlElement(name = "ConfirmNumber", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", required = true)
        protected String confirmNumber;
        // Typed as xs:date, unlike the dateTime fields in the other classes here, so only the date
        // part belongs in this value.
        @XmlElement(name = "ConfirmDate", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", required = true)
        @XmlSchemaType(name = "date")
        protected XMLGregorianCalendar confirmDate;
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB", required = true)
        protected String wbRegId;
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
        protected String note;

        public ConclusionType3 getIsConfirm() {
            return isConfirm;
        }

        public void setIsConfirm(ConclusionType3 value) {
            this.isConfirm = value;
        }

        public String getConfirmNumber() {
            return confirmNumber;
        }

        public void setConfirmNumber(String value) {
            this.confirmNumber = value;
        }

        public XMLGregorianCalendar getConfirmDate() {
            return confirmDate;
        }

        public void setConfirmDate(XMLGregorianCalendar value) {
            this.confirmDate = value;
        }

        // The getter and setter keep the upper-case WB of the element name while the field is
        // wbRegId; under field access JAXB does not use these methods.
        public String getWBRegId() {
            return wbRegId;
        }

        public void setWBRegId(String value) {
            this.wbRegId = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }

    }

}
