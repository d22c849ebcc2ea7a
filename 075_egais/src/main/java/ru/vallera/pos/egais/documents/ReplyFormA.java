package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 3.1 Ответ с информацией к ФСМ-2<br> Промышленная деталировка.
 * 
 * 
 * <p>
 * Java class for ReplyFormA complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReplyFormA">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}InformARegId"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}TTNNumber"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}TTNDate"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}Shipper"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}Consignee"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}ShippingDate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}Product"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}BottlingDate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}Quantity"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}EGAISNumber" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}EGAISDate" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/ReplyFormA}MarkInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyFormA", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", propOrder = {

})
public class ReplyFormA {

    // Because propOrder is empty, the children below are not bound to the sequence shown in the
    // fragment: any order is accepted on input, and the JAXB implementation picks the output
    // order. required = true only shapes the schema; unmarshalling without validation leaves a
    // missing element's field null.
    @XmlElement(name = "InformARegId", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    protected String informARegId;
    @XmlElement(name = "TTNNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    protected String ttnNumber;
    // Bound as xs:date: the day is kept, with no time of day. ShippingDate, BottlingDate and
    // EGAISDate are bound the same way.
    @XmlElement(name = "TTNDate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar ttnDate;
    // Shipper and Consignee are both plain OrgInfo here, unlike the V2 party types of ReplyForm1
    // and ReplyForm2.
    @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    protected OrgInfo shipper;
    @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    protected OrgInfo consignee;
    @XmlElement(name = "ShippingDate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar shippingDate;
    // ProductInfo, the same element type as in the Products list of ReplyAP, not
    // ProductInfoReplyV2.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    protected ProductInfo product;
    // Optional; null when the reply has no BottlingDate.
    @XmlElement(name = "BottlingDate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar bottlingDate;
    // BigDecimal keeps the XML scale: "0.750" and "0.75" are unequal under equals(), but
    // compareTo() returns 0, so use compareTo() when matching quantities.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA", required = true)
    protected BigDecimal quantity;
    // EGAISNumber and EGAISDate are optional here, while ReplyForm1 requires both; either field
    // may be null.
    @XmlElement(name = "EGAISNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA")
    protected String egaisNumber;
    @XmlElement(name = "EGAISDate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar egaisDate;
    // MarkInfoType, not the MarkInfoType2 used by ReplyForm1 and ReplyForm2; null when absent.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ReplyFormA")
    protected MarkInfoType markInfo;

    /**
     * Gets the value of the informARegId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInformARegId() {
        return informARegId;
    }

    /**
     * Sets the value of the informARegId property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setInformARegId(String value) {
        this.informARegId = value;
    }

    /**
     * Gets the value of the ttnNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTTNNumber() {
        return ttnNumber;
    }

    /**
     * Sets the value of the ttnNumber property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setTTNNumber(String value) {
        this.ttnNumber = value;
    }

    /**
     * Gets the value of the ttnDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getTTNDate() {
        return ttnDate;
    }

    /**
     * Sets the value of the ttnDate property.
     * 
     * @param value allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setTTNDate(XMLGregorianCalendar value) {
        // Keeps the caller's mutable calendar; it is not copied.
        this.ttnDate = value;
    }

    /**
     * Gets the value of the shipper property.
     * 
     * @return possible object is {@link OrgInfo }
     * 
     */
    public OrgInfo getShipper() {
        return shipper;
    }

    /**
     * Sets the value of the shipper property.
     * 
     * @param value allowed object is {@link OrgInfo }
     * 
     */
    public void setShipper(OrgInfo value) {
        this.shipper = value;
    }

    /**
     * Gets the value of the consignee property.
     * 
     * @return possible object is {@link OrgInfo }
     * 
     */
    public OrgInfo getConsignee() {
        return consignee;
    }

    /**
     * Sets the value of the consignee property.
     * 
     * @param value allowed object is {@link OrgInfo }
     * 
     */
    public void setConsignee(OrgInfo value) {
        this.consignee = value;
    }

    /**
     * Gets the value of the shippingDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getShippingDate() {
        return shippingDate;
    }

    /**
     * Sets the value of the shippingDate property.
     * 
     * @param value allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setShippingDate(XMLGregorianCalendar value) {
        this.shippingDate = value;
    }

    /**
     * Gets the value of the product property.
     * 
     * @return possible object is {@link ProductInfo }
     * 
     */
    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     * 
     * @param value allowed object is {@link ProductInfo }
     * 
     */
    public void setProduct(ProductInfo value) {
        this.product = value;
    }

    /**
     * Gets the value of the bottlingDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getBottlingDate() {
        return bottlingDate;
    }

    /**
     * Sets the value of the bottlingDate property.
     * 
     * @param value allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setBottlingDate(XMLGregorianCalendar value) {
        this.bottlingDate = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value allowed object is {@link BigDecimal }
     * 
     */
    public void setQuantity(BigDecimal value) {
        // BigDecimal is immutable, so holding the caller's instance cannot let the quantity change
        // later.
        this.quantity = value;
    }

    /**
     * Gets the value of the egaisNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEGAISNumber() {
        return egaisNumber;
    }

    /**
     * Sets the value of the egaisNumber property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setEGAISNumber(String value) {
        this.egaisNumber = value;
    }

    /**
     * Gets the value of the egaisDate property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getEGAISDate() {
        return egaisDate;
    }

    /**
     * Sets the value of the egaisDate property.
     * 
     * @param value allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setEGAISDate(XMLGregorianCalendar value) {
        this.egaisDate = value;
    }

    /**
     * Gets the value of the markInfo property.
     * 
     * @return possible object is {@link MarkInfoType }
     * 
     */
    public MarkInfoType getMarkInfo() {
        return markInfo;
    }

    /**
     * Sets the value of the markInfo property.
     * 
     * @param value allowed object is {@link MarkInfoType }
     * 
     */
    public void setMarkInfo(MarkInfoType value) {
        this.markInfo = value;
    }

}
