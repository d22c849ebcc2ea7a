package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 *               3.3 Ответ с информацией фиксации (переадресации) оптовой поставки
                
 * 
 * <p>Java class for ReplyForm2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyForm2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}InformF2RegId"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}TTNNumber"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}TTNDate"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}Shipper"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}Consignee"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}ShippingDate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}Product"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}Quantity"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}ExciseRate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyForm2}MarkInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyForm2", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", propOrder = {
    
})
public class ReplyForm2
{

    // With an empty propOrder no child order is imposed, so these elements unmarshal in any order
    // even though the fragment above shows a sequence, and the JAXB implementation chooses the
    // order on output. required = true is not enforced when reading without a schema, so a missing
    // element just leaves its field null.
    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    protected String informF2RegId;
    // The XML name is TTNNumber. Under field access getTTNNumber maps nothing by itself, so the
    // XML stays the same as long as this annotation is unchanged.
    @XmlElement(name = "TTNNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    protected String ttnNumber;
    // Bound as xs:date, so only the calendar day is kept; ShippingDate is bound the same way.
    @XmlElement(name = "TTNDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar ttnDate;
    // Shipper and Consignee have different types (OrgInfoRusReplyV2 and OrgInfoReplyV2), so a
    // party object cannot be moved from one field to the other without conversion.
    @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    protected OrgInfoRusReplyV2 shipper;
    @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    protected OrgInfoReplyV2 consignee;
    // Optional; null when the reply omits ShippingDate.
    @XmlElement(name = "ShippingDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar shippingDate;
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    protected ProductInfoReplyV2 product;
    // The scale from the XML is preserved. For example, "2.00" and "2" differ under equals(), but
    // compareTo() returns 0.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2", required = true)
    protected BigDecimal quantity;
    // Optional, unlike Quantity. Null means the element was absent, which is distinct from a rate
    // of zero.
    @XmlElement(name = "ExciseRate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2")
    protected BigDecimal exciseRate;
    // MarkInfoType2, the same type as in ReplyForm1; null when MarkInfo is absent.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ReplyForm2")
    protected MarkInfoType2 markInfo;

    /**
     * Gets the value of the informF2RegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInformF2RegId() {
        return informF2RegId;
    }

    /**
     * Sets the value of the informF2RegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInformF2RegId(String value) {
        this.informF2RegId = value;
    }

    /**
     * Gets the value of the ttnNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTTNNumber() {
        return ttnNumber;
    }

    /**
     * Sets the value of the ttnNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTTNNumber(String value) {
        this.ttnNumber = value;
    }

    /**
     * Gets the value of the ttnDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTTNDate() {
        return ttnDate;
    }

    /**
     * Sets the value of the ttnDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTTNDate(XMLGregorianCalendar value) {
        this.ttnDate = value;
    }

    /**
     * Gets the value of the shipper property.
     * 
     * @return
     *     possible object is
     *     {@link OrgInfoRusReplyV2 }
     *     
     */
    public OrgInfoRusReplyV2 getShipper() {
        return shipper;
    }

    /**
     * Sets the value of the shipper property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrgInfoRusReplyV2 }
     *     
     */
    public void setShipper(OrgInfoRusReplyV2 value) {
        this.shipper = value;
    }

    /**
     * Gets the value of the consignee property.
     * 
     * @return
     *     possible object is
     *     {@link OrgInfoReplyV2 }
     *     
     */
    public OrgInfoReplyV2 getConsignee() {
        return consignee;
    }

    /**
     * Sets the value of the consignee property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrgInfoReplyV2 }
     *     
     */
    public void setConsignee(OrgInfoReplyV2 value) {
        this.consignee = value;
    }

    /**
     * Gets the value of the shippingDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getShippingDate() {
        return shippingDate;
    }

    /**
     * Sets the value of the shippingDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setShippingDate(XMLGregorianCalendar value) {
        // The calendar is kept by reference, so later changes to the argument show up here.
        this.shippingDate = value;
    }

    /**
     * Gets the value of the product property.
     * 
     * @return
     *     possible object is
     *     {@link ProductInfoReplyV2 }
     *     
     */
    public ProductInfoReplyV2 getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductInfoReplyV2 }
     *     
     */
    public void setProduct(ProductInfoReplyV2 value) {
        this.product = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    /**
     * Gets the value of the exciseRate property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getExciseRate() {
        return exciseRate;
    }

    /**
     * Sets the value of the exciseRate property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setExciseRate(BigDecimal value) {
        this.exciseRate = value;
    }

    /**
     * Gets the value of the markInfo property.
     * 
     * @return
     *     possible object is
     *     {@link MarkInfoType2 }
     *     
     */
    public MarkInfoType2 getMarkInfo() {
        return markInfo;
    }

    /**
     * Sets the value of the markInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link MarkInfoType2 }
     *     
     */
    public void setMarkInfo(MarkInfoType2 value) {
        this.markInfo = value;
    }

}
