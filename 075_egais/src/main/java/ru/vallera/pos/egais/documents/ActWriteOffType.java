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
 * Root of a write-off act in the ActWriteOff namespace. FIELD access means JAXB reads and writes
 * the fields directly, so any logic added to the getters or setters is skipped during marshalling
 * and unmarshalling. The propOrder fixes Identity, Header and Content as the element order on
 * output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffType", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", propOrder = {
    "identity",
    "header",
    "content"
})
public class ActWriteOffType {

    // Optional element; when the field is null no Identity element is written.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff")
    protected String identity;
    // Marked required, but JAXB does not reject a null header by itself; the element is simply
    // left out unless schema validation is switched on.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
    protected ActWriteOffType.Header header;
    // Required in the same sense as Header; a null value writes no Content element.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
    protected ActWriteOffType.Content content;

    /**
     * Gets the value of the identity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Sets the value of the identity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentity(String value) {
        this.identity = value;
    }

    /**
     * Gets the value of the header property.
     * 
     * @return
     *     possible object is
     *     {@link ActWriteOffType.Header }
     *     
     */
    public ActWriteOffType.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActWriteOffType.Header }
     *     
     */
    public void setHeader(ActWriteOffType.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link ActWriteOffType.Content }
     *     
     */
    public ActWriteOffType.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActWriteOffType.Content }
     *     
     */
    public void setContent(ActWriteOffType.Content value) {
        this.content = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "position"
    })
    public static class Content {

        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
        protected List<ActWriteOffPositionType> position;

        /**
         * Gets the value of the position property.
         * 
         * 
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the position property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getPosition().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ActWriteOffPositionType }
         * 
         * 
         */
        public List<ActWriteOffPositionType> getPosition() {
            // Created on first access, so callers always get a non-null list and can add to it
            // directly. A document read with no Position element yields an empty list here.
            if (position == null) {
                position = new ArrayList<ActWriteOffPositionType>();
            }
            // Marshalling an empty list writes no Position element at all, even though the element
            // is declared required.
            return this.position;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Header {

        // The empty propOrder on Header means its children have no fixed order and may come in any
        // order on input.
        @XmlElement(name = "ActNumber", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
        protected String actNumber;
        // ActDate is a schema date. The adapter converts between the XML text and this calendar in
        // both directions, so the text on the wire comes from the adapter, not from the calendar's
        // own formatting.
        @XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
        @XmlSchemaType(name = "date")
        @XmlJavaTypeAdapter(DateNoTimeAdapter.class)
        protected XMLGregorianCalendar actDate;
        // This version uses TypeWriteOff2, while the _v2 and _v3 headers use TypeWriteOff, so an
        // enum value from one cannot be set here. It travels as its string form.
        @XmlElement(name = "TypeWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
        @XmlSchemaType(name = "string")
        protected TypeWriteOff2 typeWriteOff;
        // Optional free text; a null value omits the Note element.
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff")
        protected String note;

        /**
         * Gets the value of the actNumber property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getActNumber() {
            return actNumber;
        }

        /**
         * Sets the value of the actNumber property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setActNumber(String value) {
            this.actNumber = value;
        }

        /**
         * Gets the value of the actDate property.
         * 
         * @return
         *     possible object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public XMLGregorianCalendar getActDate() {
            return actDate;
        }

        /**
         * Sets the value of the actDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link XMLGregorianCalendar }
         *     
         */
        public void setActDate(XMLGregorianCalendar value) {
            this.actDate = value;
        }

        /**
         * Gets the value of the typeWriteOff property.
         * 
         * @return
         *     possible object is
         *     {@link TypeWriteOff2 }
         *     
         */
        public TypeWriteOff2 getTypeWriteOff() {
            return typeWriteOff;
        }

        /**
         * Sets the value of the typeWriteOff property.
         * 
         * @param value
         *     allowed object is
         *     {@link TypeWriteOff2 }
         *     
         */
        public void setTypeWriteOff(TypeWriteOff2 value) {
            this.typeWriteOff = value;
        }

        /**
         * Gets the value of the note property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getNote() {
            return note;
        }

        /**
         * Sets the value of the note property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setNote(String value) {
            this.note = value;
        }

    }

}
