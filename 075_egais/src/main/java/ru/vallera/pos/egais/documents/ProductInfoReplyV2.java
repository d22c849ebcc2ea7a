package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные о продукции: ответ на запрос
 * 
 * <p>Java class for ProductInfoReply_v2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfoReply_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {

})
public class ProductInfoReplyV2 {

    // As with the other v2 product types, the empty propOrder makes the elements unordered. Field
    // access means setters are bypassed while unmarshalling.
    @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    @XmlSchemaType(name = "string")
    protected WbUnitType3 unitType;
    // Optional, so this is null when Type is missing.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    @XmlSchemaType(name = "string")
    protected ProductType2 type;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String shortName;
    // AlcCode and ProductVCode are marked required, but JAXB does not enforce that without a
    // schema. A reply lacking them gives null fields rather than an error.
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String alcCode;
    // Capacity and AlcVolume may be null. Compare them with compareTo rather than equals: 1.0 and
    // 1.00 differ under equals because their scale differs.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal alcVolume;
    // Unlike the other product variants, Producer is optional here and uses the reply organization
    // class. Expect null when a reply omits it.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected OrgInfoReplyV2 producer;
    @XmlElement(name = "ProductVCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String productVCode;

    /**
     * Gets the value of the unitType property.
     * 
     * @return possible object is {@link WbUnitType3 }
     * 
     */
    public WbUnitType3 getUnitType() {
	// Null on a new object, and also when a received reply lacks UnitType.
	return unitType;
    }

    /**
     * Sets the value of the unitType property.
     * 
     * @param value
     *            allowed object is {@link WbUnitType3 }
     * 
     */
    public void setUnitType(WbUnitType3 value) {
	this.unitType = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link ProductType2 }
     * 
     */
    public ProductType2 getType() {
	return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link ProductType2 }
     * 
     */
    public void setType(ProductType2 value) {
	this.type = value;
    }

    /**
     * Gets the value of the fullName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFullName() {
	return fullName;
    }

    /**
     * Sets the value of the fullName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFullName(String value) {
	this.fullName = value;
    }

    /**
     * Gets the value of the shortName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getShortName() {
	return shortName;
    }

    /**
     * Sets the value of the shortName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setShortName(String value) {
	this.shortName = value;
    }

    /**
     * Gets the value of the alcCode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAlcCode() {
	return alcCode;
    }

    /**
     * Sets the value of the alcCode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAlcCode(String value) {
	this.alcCode = value;
    }

    /**
     * Gets the value of the capacity property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getCapacity() {
	return capacity;
    }

    /**
     * Sets the value of the capacity property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setCapacity(BigDecimal value) {
	this.capacity = value;
    }

    /**
     * Gets the value of the alcVolume property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getAlcVolume() {
	// Null when AlcVolume was not sent.
	return alcVolume;
    }

    /**
     * Sets the value of the alcVolume property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setAlcVolume(BigDecimal value) {
	this.alcVolume = value;
    }

    /**
     * Gets the value of the producer property.
     * 
     * @return possible object is {@link OrgInfoReplyV2 }
     * 
     */
    public OrgInfoReplyV2 getProducer() {
	// May return null; check it before reading producer details.
	return producer;
    }

    /**
     * Sets the value of the producer property.
     * 
     * @param value
     *            allowed object is {@link OrgInfoReplyV2 }
     * 
     */
    public void setProducer(OrgInfoReplyV2 value) {
	this.producer = value;
    }

    /**
     * Gets the value of the productVCode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProductVCode() {
	return productVCode;
    }

    /**
     * Sets the value of the productVCode property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProductVCode(String value) {
	this.productVCode = value;
    }

}
