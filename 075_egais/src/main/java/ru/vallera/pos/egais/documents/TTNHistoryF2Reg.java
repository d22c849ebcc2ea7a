package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TTNHistoryF2Reg complex type.
 * 
 * <pre>
 * &lt;complexType name="TTNHistoryF2Reg">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Header">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;all>
 *                   &lt;element name="WBRegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                 &lt;/all>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="Content">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Position" type="{http://fsrar.ru/WEGAIS/TTNHistoryF2Reg}InformParentF2Type" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TTNHistoryF2Reg", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", propOrder = {
    "header",
    "content"
})
public class TTNHistoryF2Reg {

    // The schema uses a sequence, so propOrder writes Header before Content. Both elements are
    // required, yet either field can be null after unmarshalling without validation. getHeader and
    // getContent do not create them lazily the way getPosition does.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
    protected TTNHistoryF2Reg.Header header;
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
    protected TTNHistoryF2Reg.Content content;

     /**
     * Gets the value of the header property.
     * 
     * @return
     *     possible object is
     *     {@link TTNHistoryF2Reg.Header }
     *     
     */
    public TTNHistoryF2Reg.Header getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     * 
     * @param value
     *     allowed object is
     *     {@link TTNHistoryF2Reg.Header }
     *     
     */
    public void setHeader(TTNHistoryF2Reg.Header value) {
        this.header = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link TTNHistoryF2Reg.Content }
     *     
     */
    public TTNHistoryF2Reg.Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link TTNHistoryF2Reg.Content }
     *     
     */
    public void setContent(TTNHistoryF2Reg.Content value) {
        this.content = value;
    }


    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Position" type="{http://fsrar.ru/WEGAIS/TTNHistoryF2Reg}InformParentF2Type" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "position"
    })
    public static class Content {

        // Position has maxOccurs unbounded and the default minOccurs of 1, so a valid document
        // carries at least one. Each Position element adds one entry, in document order. The
        // namespace is spelled out because the enclosing anonymous type (name "") gives no
        // default.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
        protected List<InformParentF2Type> position;

        /**
         * Gets the value of the position property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the position property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         *    getPosition().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link InformParentF2Type }
         * 
         * 
         */
        public List<InformParentF2Type> getPosition() {
            // The list is created on first access, so this getter never returns null. An absent
            // Content element still leaves getContent() null, so callers must check that first.
            if (position == null) {
                position = new ArrayList<>();
            }
            // This is the live list: adding or removing entries changes what gets marshalled.
            // There is no setter, so replace contents with clear() and addAll(). An empty list
            // writes no Position at all, which breaks the at-least-one rule, and nothing here
            // prevents it.
            return this.position;
        }

    }


    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;all>
     *         &lt;element name="WBRegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *       &lt;/all>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class Header {

        // Header is an anonymous xs:all type with a single required WBRegId. The field still reads
        // null when the element is missing and no schema is applied.
        @XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
        protected String wbRegId;

        /**
         * Gets the value of the wbRegId property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getWBRegId() {
            // The getter name differs from the field; harmless, because JAXB binds by field.
            return wbRegId;
        }

        /**
         * Sets the value of the wbRegId property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setWBRegId(String value) {
            this.wbRegId = value;
        }

    }

}
