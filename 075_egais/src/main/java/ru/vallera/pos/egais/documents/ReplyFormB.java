package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Ответ на проверку ТТН формы Б
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyFormB", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", propOrder = {
    
})
public class ReplyFormB {

    // With FIELD access JAXB reads and writes these fields directly and skips the accessors below.
    // Every element has an explicit name, so renaming a field leaves the XML unchanged. The empty
    // propOrder lets the child elements appear in any order.
    @XmlElement(name = "InformBRegId", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    protected String informBRegId;
    // The required flag only marks the element as mandatory in the schema. Nothing in this class
    // rejects null, and the setters accept it.
    @XmlElement(name = "TTNNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    protected String ttnNumber;
    // This is mapped to xs:date, a calendar day. The reply stamps in the sibling classes use
    // xs:dateTime.
    @XmlElement(name = "TTNDate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar ttnDate;
    @XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    protected OrgInfo shipper;
    @XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    protected OrgInfo consignee;
    // ShippingDate, ExciseRate and MarkInfo are optional, so these fields stay null when the
    // element is absent. Callers must check for null before use.
    @XmlElement(name = "ShippingDate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar shippingDate;
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    protected ProductInfo product;
    // BigDecimal keeps the scale read from the XML, so "10.500" and "10.5" are equal under
    // compareTo but not under equals.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB", required = true)
    protected BigDecimal quantity;
    @XmlElement(name = "ExciseRate", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB")
    protected BigDecimal exciseRate;
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ReplyFormB")
    protected MarkInfoType markInfo;

    /**
     * Gets the value of the informBRegId property.
     *
     */
    public String getInformBRegId() {
        return informBRegId;
    }

    /**
     * Sets the value of the informBRegId property.
     *
     */
    public void setInformBRegId(String value) {
        this.informBRegId = value;
    }

    /**
     * Gets the value of the ttnNumber property.
     *
     */
    public String getTTNNumber() {
        return ttnNumber;
    }

    /**
     * Sets the value of the ttnNumber property.
     *
     */
    public void setTTNNumber(String value) {
        this.ttnNumber = value;
    }

    /**
     * Gets the value of the ttnDate property.
     *
     */
    public XMLGregorianCalendar getTTNDate() {
        return ttnDate;
    }

    /**
     * Sets the value of the ttnDate property.
     *
     */
    public void setTTNDate(XMLGregorianCalendar value) {
        this.ttnDate = value;
    }

    /**
     * Gets the value of the shipper property.
     *
     */
    public OrgInfo getShipper() {
        return shipper;
    }

    /**
     * Sets the value of the shipper property.
     *
     */
    public void setShipper(OrgInfo value) {
        this.shipper = value;
    }

    /**
     * Gets the value of the consignee property.
     *
     */
    public OrgInfo getConsignee() {
        return consignee;
    }

    /**
     * Sets the value of the consignee property.
     *
     */
    public void setConsignee(OrgInfo value) {
        this.consignee = value;
    }

    /**
     * Gets the value of the shippingDate property.
     *
     */
    public XMLGregorianCalendar getShippingDate() {
        return shippingDate;
    }

    /**
     * Sets the value of the shippingDate property.
     *
     */
    public void setShippingDate(XMLGregorianCalendar value) {
        this.shippingDate = value;
    }

    /**
     * Gets the value of the product property.
     *
     */
    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     *
     */
    public void setProduct(ProductInfo value) {
        this.product = value;
    }

    /**
     * Gets the value of the quantity property.
     *
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     *
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    /**
     * Gets the value of the exciseRate property.
     *
     */
    public BigDecimal getExciseRate() {
        return exciseRate;
    }

    /**
     * Sets the value of the exciseRate property.
     *
     */
    public void setExciseRate(BigDecimal value) {
        this.exciseRate = value;
    }

    /**
     * Gets the value of the markInfo property.
     *
     */
    public MarkInfoType getMarkInfo() {
        return markInfo;
    }

    /**
     * Sets the value of the markInfo property.
     *
     */
    public void setMarkInfo(MarkInfoType value) {
        this.markInfo = value;
    }
}
