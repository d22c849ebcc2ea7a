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
 * <p>WayBillActType_v3 complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillActType_v3", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", propOrder = {
    "identity",
    "header",
    "content"
})
public class WayBillActTypeV3 {

    // Elements are written as Identity, Header, Content, matching propOrder. propOrder holds field
    // names, so any field rename must be copied there or JAXB rejects the class. All elements use
    // the _v3 namespace and are not read from _v2 or unversioned documents.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
    protected String identity;
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
    protected WayBillActTypeV3.Header header;
    // Content may be absent in this version, and a null value writes nothing. Required elements
    // left null are omitted too unless a schema is set for validation.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
    protected WayBillActTypeV3.Content content;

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
     * {@link WayBillActTypeV3.Header }
     *
     */
    public WayBillActTypeV3.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     *
     * @param value allowed object is
     * {@link WayBillActTypeV3.Header }
     *
     */
    public void setHeader(WayBillActTypeV3.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     *
     * @return possible object is
     * {@link WayBillActTypeV3.Content }
     *
     */
    public WayBillActTypeV3.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is
     * {@link WayBillActTypeV3.Content }
     *
     */
    public void setContent(WayBillActTypeV3.Content value) {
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

        // Position items keep their document order. The field can stay null until first accessed
        // through the getter.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
        protected List<PositionType8> position;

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
         * <p> Objects of the following type(s) are allowed in the list {@link PositionType8 }
         *
         *
         */
        public List<PositionType8> getPosition() {
            // Lazy creation means the getter never returns null, so items can be added directly.
            // An empty list produces no Position elements.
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

        // The empty propOrder leaves header elements unordered. IsAccept is required here and
        // typed as AcceptType3, so values from the other versions' enums do not fit. It is
        // declared as xs:string in the schema.
        @XmlElement(name = "IsAccept", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
        @XmlSchemaType(name = "string")
        protected AcceptType3 isAccept;
        @XmlElement(name = "ACTNUMBER", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
        protected String actnumber;
        // DateNoTimeAdapter handles both directions for this xs:date value in place of the default
        // calendar mapping.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar actDate;
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3", required = true)
        protected String wbRegId;
        // Note is the only optional header element.
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
        protected String note;

        /**
         * Gets the value of the isAccept property.
         *
         * @return possible object is
         * {@link AcceptType3 }
         *
         */
        public AcceptType3 getIsAccept() {
            return isAccept;
        }

        /**
         * Sets the value of the isAccept property.
         *
         * @param value allowed object is
         * {@link AcceptType3 }
         *
         */
        public void setIsAccept(AcceptType3 value) {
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
            // Getter names play no part in binding under field access, so renaming them leaves the
            // XML unchanged.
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
