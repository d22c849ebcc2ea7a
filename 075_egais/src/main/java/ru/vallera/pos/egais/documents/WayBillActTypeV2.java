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
 * <p>WayBillActType_v2 complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillActType_v2", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", propOrder = {
    "identity",
    "header",
    "content"
})
public class WayBillActTypeV2 {

    // Output order follows propOrder: Identity, Header, Content. These are field names, so a field
    // rename must be matched in propOrder or JAXB refuses the class. Every element is bound to the
    // _v2 namespace, so a document in the unversioned or _v3 namespace does not fill this class.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
    protected WayBillActTypeV2.Header header;
    // Content is optional here, unlike the unversioned act. A null Content writes no element. A
    // marked-required null is also just omitted unless the marshaller validates against a schema.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2")
    protected WayBillActTypeV2.Content content;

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
     * {@link WayBillActTypeV2.Header }
     *
     */
    public WayBillActTypeV2.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     *
     * @param value allowed object is
     * {@link WayBillActTypeV2.Header }
     *
     */
    public void setHeader(WayBillActTypeV2.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     *
     * @return possible object is
     * {@link WayBillActTypeV2.Content }
     *
     */
    public WayBillActTypeV2.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is
     * {@link WayBillActTypeV2.Content }
     *
     */
    public void setContent(WayBillActTypeV2.Content value) {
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

        // Position items are collected in document order. The field may be null until the getter
        // runs.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2")
        protected List<PositionType6> position;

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
         * <p> Objects of the following type(s) are allowed in the list {@link PositionType6 }
         *
         *
         */
        public List<PositionType6> getPosition() {
            // The list is created on first access, so the getter never returns null. An empty list
            // writes no Position elements.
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

        // These header elements have no fixed order because propOrder is empty. IsAccept is
        // required in this version and uses AcceptType2, not the unversioned AcceptType. It is
        // declared as xs:string in the schema.
        @XmlElement(name = "IsAccept", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
        @XmlSchemaType(name = "string")
        protected AcceptType2 isAccept;
        @XmlElement(name = "ACTNUMBER", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
        protected String actnumber;
        // DateNoTimeAdapter replaces JAXB's default handling of this xs:date value on both read
        // and write.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar actDate;
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
        protected String wbRegId;
        // Note is the only optional header element.
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2")
        protected String note;

        /**
         * Gets the value of the isAccept property.
         *
         * @return possible object is
         * {@link AcceptType2 }
         *
         */
        public AcceptType2 getIsAccept() {
            return isAccept;
        }

        /**
         * Sets the value of the isAccept property.
         *
         * @param value allowed object is
         * {@link AcceptType2 }
         *
         */
        public void setIsAccept(AcceptType2 value) {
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
            // With field access, getter names do not affect binding. The XML name comes from the
            // annotation on the field.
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
