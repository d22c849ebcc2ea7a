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
 * <p>WayBillInformBRegType complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WayBillInformBRegType", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", propOrder = {
    "header",
    "content"
})
public class WayBillInformBRegType {

    // Unlike the act types, this type has no top-level Identity, which sits inside Header instead.
    // Output order is Header then Content, following propOrder by field name. Renaming a field
    // without updating propOrder makes JAXB reject the class.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
    protected WayBillInformBRegType.Header header;
    // Both Header and Content are required. JAXB still omits a null element rather than failing,
    // unless the marshaller validates against a schema.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
    protected WayBillInformBRegType.Content content;

    /**
     * Gets the value of the header property.
     *
     * @return possible object is
     * {@link WayBillInformBRegType.Header }
     *
     */
    public WayBillInformBRegType.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     *
     * @param value allowed object is
     * {@link WayBillInformBRegType.Header }
     *
     */
    public void setHeader(WayBillInformBRegType.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     *
     * @return possible object is
     * {@link WayBillInformBRegType.Content }
     *
     */
    public WayBillInformBRegType.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is
     * {@link WayBillInformBRegType.Content }
     *
     */
    public void setContent(WayBillInformBRegType.Content value) {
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

        // Position is required, so a document matching the schema carries at least one Position.
        // An empty list writes none, and nothing here enforces the minimum.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
        protected List<InformBPositionType> position;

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
         * <p> Objects of the following type(s) are allowed in the list {@link InformBPositionType }
         *
         *
         */
        public List<InformBPositionType> getPosition() {
            // The list is created on first access, so callers never see null and can add items
            // directly. If it is left empty, no Position elements are written.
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

        // The empty propOrder leaves these header elements unordered, so code must not rely on
        // their position. Identity is optional here and may be null after reading.
        @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected String identity;
        // WBRegId, WBNUMBER, WBDate, Shipper and Consignee are the required header elements. The
        // rest may be absent.
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
        protected String wbRegId;
        // EGAISFixNumber and EGAISFixDate are both optional and each may be null independently of
        // the other.
        @XmlElement(name = "EGAISFixNumber", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected String egaisFixNumber;
        // DateNoTimeAdapter converts this xs:date value in both directions instead of JAXB's
        // default calendar handling.
        @XmlElement(name = "EGAISFixDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar egaisFixDate;
        @XmlElement(name = "WBNUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
        protected String wbnumber;
        // WBDate goes through the same adapter as EGAISFixDate. It is required, yet a null value
        // is still just omitted when no schema validation is set.
        @XmlElement(name = "WBDate", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar wbDate;
        // Shipper and Consignee are required and share the OrgInfo type with Supplier.
        @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
        protected OrgInfo shipper;
        @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", required = true)
        protected OrgInfo consignee;
        // Supplier is optional, so getSupplier may return null for documents that omit it.
        @XmlElement(name = "Supplier", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
        protected OrgInfo supplier;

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
         * Gets the value of the egaisFixNumber property.
         *
         * @return possible object is
         * {@link String }
         *
         */
        public String getEGAISFixNumber() {
            // With field access, getter names do not take part in binding. The XML name comes only
            // from the field annotation, so renaming getters leaves output unchanged.
            return egaisFixNumber;
        }

        /**
         * Sets the value of the egaisFixNumber property.
         *
         * @param value allowed object is
         * {@link String }
         *
         */
        public void setEGAISFixNumber(String value) {
            this.egaisFixNumber = value;
        }

        /**
         * Gets the value of the egaisFixDate property.
         *
         * @return possible object is
         * {@link XMLGregorianCalendar }
         *
         */
        public XMLGregorianCalendar getEGAISFixDate() {
            return egaisFixDate;
        }

        /**
         * Sets the value of the egaisFixDate property.
         *
         * @param value allowed object is
         * {@link XMLGregorianCalendar }
         *
         */
        public void setEGAISFixDate(XMLGregorianCalendar value) {
            this.egaisFixDate = value;
        }

        /**
         * Gets the value of the wbnumber property.
         *
         * @return possible object is
         * {@link String }
         *
         */
        public String getWBNUMBER() {
            return wbnumber;
        }

        /**
         * Sets the value of the wbnumber property.
         *
         * @param value allowed object is
         * {@link String }
         *
         */
        public void setWBNUMBER(String value) {
            this.wbnumber = value;
        }

        /**
         * Gets the value of the wbDate property.
         *
         * @return possible object is
         * {@link XMLGregorianCalendar }
         *
         */
        public XMLGregorianCalendar getWBDate() {
            return wbDate;
        }

        /**
         * Sets the value of the wbDate property.
         *
         * @param value allowed object is
         * {@link XMLGregorianCalendar }
         *
         */
        public void setWBDate(XMLGregorianCalendar value) {
            this.wbDate = value;
        }

        /**
         * Gets the value of the shipper property.
         *
         * @return possible object is
         * {@link OrgInfo }
         *
         */
        public OrgInfo getShipper() {
            return shipper;
        }

        /**
         * Sets the value of the shipper property.
         *
         * @param value allowed object is
         * {@link OrgInfo }
         *
         */
        public void setShipper(OrgInfo value) {
            this.shipper = value;
        }

        /**
         * Gets the value of the consignee property.
         *
         * @return possible object is
         * {@link OrgInfo }
         *
         */
        public OrgInfo getConsignee() {
            return consignee;
        }

        /**
         * Sets the value of the consignee property.
         *
         * @param value allowed object is
         * {@link OrgInfo }
         *
         */
        public void setConsignee(OrgInfo value) {
            this.consignee = value;
        }

        /**
         * Gets the value of the supplier property.
         *
         * @return possible object is
         * {@link OrgInfo }
         *
         */
        public OrgInfo getSupplier() {
            return supplier;
        }

        /**
         * Sets the value of the supplier property.
         *
         * @param value allowed object is
         * {@link OrgInfo }
         *
         */
        public void setSupplier(OrgInfo value) {
            this.supplier = value;
        }

    }

}
