package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.vallera.pos.egais.tools.DateNoTimeAdapter;

/**
 * <p>WayBillActType complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillActType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", propOrder = {
    "identity",
    "header",
    "content"
})
public class WayBillActType {

    // Output order follows propOrder: Identity, Header, Content. propOrder lists field names, so
    // renaming one of these fields without updating the list makes JAXB reject the class when the
    // context is built. Identity is optional, and a null value is simply left out.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected String identity;
    // Header and Content are both required in this namespace, while the _v2 and _v3 acts leave
    // Content optional. JAXB does not refuse a null here on its own. Without a schema set for
    // validation, the element is just omitted.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
    protected WayBillActType.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
    protected WayBillActType.Content content;

    /**
     * Gets the value of the identity property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setIdentity(String value) {
        this.identity = value;
    }

    /**
     * Gets the value of the header property.
     *
     * @return possible object is
     * {@link WayBillActType.Header }
     *
     */
    public WayBillActType.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     *
     * @param value allowed object is
     * {@link WayBillActType.Header }
     *
     */
    public void setHeader(WayBillActType.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     *
     * @return possible object is
     * {@link WayBillActType.Content }
     *
     */
    public WayBillActType.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is
     * {@link WayBillActType.Content }
     *
     */
    public void setContent(WayBillActType.Content value) {
        this.content = value;
    }

    /**
     * <p>anonymous complex type.
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "position"
    })
    public static class Content {

        // Each Position element read is added to this list in document order. The field itself may
        // still be null until the getter is first called.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected List<PositionType2> position;

        /**
         * Gets the value of the position property.
         *
         * <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you
         * make to the returned list will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the position property.
         *
         * <p> For example, to add a new item, do as follows:
         * <pre>
         *    getPosition().add(newItem);
         * </pre>
         *
         *
         * <p> Objects of the following type(s) are allowed in the list {@link PositionType2 }
         *
         *
         */
        public List<PositionType2> getPosition() {
            // Lazy creation means callers never get null and can add items directly. An empty list
            // marshals to no Position elements at all.
            if (position == null) {
                position = new ArrayList<>();
            }
            return this.position;
        }

    }


    /**
     * <p>anonymous complex type.
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Header {

        // The empty propOrder above leaves these elements unordered, so code must not rely on
        // their position. IsAccept is optional only in this version, since the _v2 and _v3 headers
        // require it. It is declared as xs:string in the schema.
        @XmlElement(name = "IsAccept", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        @XmlSchemaType(name = "string")
        protected AcceptType isAccept;
        @XmlElement(name = "ACTNUMBER", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
        protected String actnumber;
        // Conversion goes through DateNoTimeAdapter in both directions instead of JAXB's default
        // calendar handling. The schema type is xs:date.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar actDate;
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
        protected String wbRegId;
        // Note is the only optional header element besides IsAccept.
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
        protected String note;

        /**
         * Gets the value of the isAccept property.
         *
         * @return possible object is
         * {@link AcceptType }
         *
         */
        public AcceptType getIsAccept() {
            return isAccept;
        }

        /**
         * Sets the value of the isAccept property.
         *
         * @param value allowed object is
         * {@link AcceptType }
         *
         */
        public void setIsAccept(AcceptType value) {
            this.isAccept = value;
        }

        /**
         * Gets the value of the actnumber property.
         *
         * @return possible object is
         * {@link String }
         *
         */
        public String getACTNUMBER() {
            // The getter names mirror the element names, but with field access they play no part
            // in binding. Renaming them does not change the XML.
            return actnumber;
        }

        /**
         * Sets the value of the actnumber property.
         *
         * @param value allowed object is
         * {@link String }
         *
         */
        public void setACTNUMBER(String value) {
            this.actnumber = value;
        }

        /**
         * Gets the value of the actDate property.
         *
         * @return possible object is
         * {@link XMLGregorianCalendar }
         *
         */
        public XMLGregorianCalendar getActDate() {
            return actDate;
        }

        /**
         * Sets the value of the actDate property.
         *
         * @param value allowed object is
         * {@link XMLGregorianCalendar }
         *
         */
        public void setActDate(XMLGregorianCalendar value) {
            this.actDate = value;
        }

        /**
         * Gets the value of the wbRegId property.
         *
         * @return possible object is
         * {@link String }
         *
         */
        public String getWBRegId() {
            return wbRegId;
        }

        /**
         * Sets the value of the wbRegId property.
         *
         * @param value allowed object is
         * {@link String }
         *
         */
        public void setWBRegId(String value) {
            this.wbRegId = value;
        }

        /**
         * Gets the value of the note property.
         *
         * @return possible object is
         * {@link String }
         *
         */
        public String getNote() {
            return note;
        }

        /**
         * Sets the value of the note property.
         *
         * @param value allowed object is
         * {@link String }
         *
         */
        public void setNote(String value) {
            this.note = value;
        }

    }

}
