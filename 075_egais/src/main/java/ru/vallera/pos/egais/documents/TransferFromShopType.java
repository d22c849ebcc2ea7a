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
 * Запрос на перемещение обратно в магазин (с ТТС)
 * 
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferFromShopType", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", propOrder = {
    "identity",
    "header",
    "content"
})

public class TransferFromShopType {

	// Field access binds these fields directly, so JAXB never calls the getters and setters below.
	// propOrder fixes the output order as Identity, then Header, then Content. Identity has no
	// required flag, so it is left out of the XML while null.
	@XmlElement(name="Identity", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop")
	protected String identity;
	// required = true only marks the element in a generated schema. Without schema validation, a
	// null header is omitted when marshalling and no error is raised, so callers must set it
	// before sending.
	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
    protected TransferFromShopType.Header header;
    // As with Header, a null content is silently omitted rather than rejected.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
    protected TransferFromShopType.Content content;
	
    /**
     * Gets the value of the identity property.
     * 
     * @return identity
     *     possible object is {@link String}
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     * 
     * @param value
     *     allowed object is {@link String}
     */
    public void setIdentity(String value) {
        this.identity = value;
    }	
	
	/**
     * Gets the value of the header property.
     * 
     * @return possible object is {@link TransferFromShopType.Header }
     */
    public TransferFromShopType.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     * 
     * @param value allowed object is {@link TransferFromShopType.Header }
     */
    public void setHeader(TransferFromShopType.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return possible object is {@link TransferFromShopType.Content }
     */
    public TransferFromShopType.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value allowed object is {@link TransferFromShopType.Content }
     */
    public void setContent(TransferFromShopType.Content value) {
        this.content = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Position" type="{http://fsrar.ru/WEGAIS/TransferFromShop}TransferFromShopPositionType" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "position" })
    public static class Content {

        // The name and namespace must match the incoming XML exactly. Position elements in any
        // other namespace are skipped on unmarshal, and the list stays empty.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
        protected List<TransferFromShopPositionType> position;

        /**
         * Gets the value of the position property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is
         * not a <CODE>set</CODE> method for the position property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getPosition().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link TransferFromShopPositionType }
         * 
         * 
         */
        public List<TransferFromShopPositionType> getPosition() {
            // Lazy creation means this getter never returns null, so callers add items straight to
            // the returned live list. An empty list marshals to no Position element at all, while
            // the schema fragment above expects at least one.
            if (position == null) {
                position = new ArrayList<TransferFromShopPositionType>();
            }
            return this.position;
        }

    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="TransferNumber" type="{http://fsrar.ru/WEGAIS/Types}string-50"/>
     *         &lt;element name="TransferDate" type="{http://fsrar.ru/WEGAIS/Types}date"/>
     *         &lt;element name="Note" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class Header {

        // An empty propOrder on Header leaves the relative order of TransferNumber, TransferDate
        // and Note unconstrained. Each element still carries the TransferFromShop namespace
        // explicitly.
        @XmlElement(name = "TransferNumber", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
        protected String transferNumber;
        // The date is typed as xs:date and passes through DateNoTimeAdapter. The adapter's bound
        // type must stay XMLGregorianCalendar to match this field, or JAXB rejects the annotation
        // when the context is built.
        @XmlElement(name = "TransferDate", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar transferDate;
        // Note is the only optional Header child; while null it is simply left out of the output.
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop")
        protected String note;

        /**
         * Gets the value of the transferNumber property.
         * 
         * @return possible object is {@link String }
         */
        public String getTransferNumber() {
            return transferNumber;
        }

        /**
         * Sets the value of the transferNumber property.
         * 
         * @param value allowed object is {@link String }
         */
        public void setTransferNumber(String value) {
            this.transferNumber = value;
        }

        /**
         * Gets the value of the transferDate property.
         * 
         * @return possible object is {@link XMLGregorianCalendar }
         */
        public XMLGregorianCalendar getTransferDate() {
            return transferDate;
        }

        /**
         * Sets the value of the transferDate property.
         * 
         * @param value allowed object is {@link XMLGregorianCalendar }
         */
        public void setTransferDate(XMLGregorianCalendar value) {
            this.transferDate = value;
        }

        /**
         * Gets the value of the note property.
         * 
         * @return possible object is {@link String }
         */
        public String getNote() {
            return note;
        }

        /**
         * Sets the value of the note property.
         * 
         * @param value allowed object is {@link String }
         */
        public void setNote(String value) {
            this.note = value;
        }

    }

}
