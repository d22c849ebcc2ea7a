package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PositionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PositionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}ProductCode"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}Quantity"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}alcPercent" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}alcPercentMin" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}alcPercentMax" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}Party"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}Identity"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}Comment1" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}Comment2" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}Comment3" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/RepProducedProduct}MarkInfo" minOccurs="0"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", propOrder = {
})
public class PositionType3 {

    // As in PositionType, the empty propOrder follows an xs:all, so element order is not fixed.
    // Unlike PositionType, the product is a plain code string rather than a ProductInfo, and every
    // element is in the RepProducedProduct namespace.
    @XmlElement(name = "ProductCode", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
    protected String productCode;
    // Quantity is parsed from text, so its scale follows the document. For example, "10.0" and
    // "10" compare equal with compareTo but not with equals.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
    protected BigDecimal quantity;
    // No name attribute is given, so the element name is the field name "alcPercent", case
    // included. Renaming the field changes the XML. The value is optional, and null omits it.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected BigDecimal alcPercent;
    // alcPercentMin, alcPercentMax and alcPercent are independent optional values. No ordering
    // between them is checked here, so min, value and max are written exactly as set.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected BigDecimal alcPercentMin;
    // The element name again comes from the field name. A null value writes nothing.
    @XmlElement(namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected BigDecimal alcPercentMax;
    // Party is required here, unlike in PositionType where it is optional.
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
    protected String party;
    // Identity is required. The setter still accepts null, so presence is only guaranteed by
    // schema validation.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct", required = true)
    protected String identity;
    // Comment1, Comment2 and Comment3 are separate optional elements, and each null one is omitted
    // on its own.
    @XmlElement(name = "Comment1", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected String comment1;
    @XmlElement(name = "Comment2", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected String comment2;
    @XmlElement(name = "Comment3", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected String comment3;
    // MarkInfo is optional and uses MarkInfoType2. A null value writes no MarkInfo element.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/RepProducedProduct")
    protected MarkInfoType2 markInfo;

    /**
     * Gets the value of the productCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * Sets the value of the productCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductCode(String value) {
        this.productCode = value;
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
     * Gets the value of the alcPercent property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAlcPercent() {
        return alcPercent;
    }

    /**
     * Sets the value of the alcPercent property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAlcPercent(BigDecimal value) {
        this.alcPercent = value;
    }

    /**
     * Gets the value of the alcPercentMin property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAlcPercentMin() {
        return alcPercentMin;
    }

    /**
     * Sets the value of the alcPercentMin property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAlcPercentMin(BigDecimal value) {
        this.alcPercentMin = value;
    }

    /**
     * Gets the value of the alcPercentMax property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAlcPercentMax() {
        return alcPercentMax;
    }

    /**
     * Sets the value of the alcPercentMax property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAlcPercentMax(BigDecimal value) {
        this.alcPercentMax = value;
    }

    /**
     * Gets the value of the party property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getParty() {
        return party;
    }

    /**
     * Sets the value of the party property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParty(String value) {
        this.party = value;
    }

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
     * Gets the value of the comment1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComment1() {
        return comment1;
    }

    /**
     * Sets the value of the comment1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComment1(String value) {
        this.comment1 = value;
    }

    /**
     * Gets the value of the comment2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComment2() {
        return comment2;
    }

    /**
     * Sets the value of the comment2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComment2(String value) {
        this.comment2 = value;
    }

    /**
     * Gets the value of the comment3 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComment3() {
        return comment3;
    }

    /**
     * Sets the value of the comment3 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComment3(String value) {
        this.comment3 = value;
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
