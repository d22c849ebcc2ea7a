package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные о продукции для отечественных напитков 
 * 
 * <p>Java class for ProductInfoRus_v2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfoRus_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {

})
public class ProductInfoRusV2 {

    // The empty propOrder means elements are unordered on the wire, each at most once, so field
    // order here carries no meaning. Fields are bound directly, which bypasses the setters during
    // unmarshalling.
    @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    @XmlSchemaType(name = "string")
    protected WbUnitType3 unitType;
    // Optional, so this is null when the element is absent.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    @XmlSchemaType(name = "string")
    protected ProductType2 type;
    // FullName is required only in the schema sense. JAXB still marshals an object whose fullName
    // is null and simply omits the element.
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String shortName;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String alcCode;
    // Both measures are optional BigDecimal values that keep the scale of the source text. Use
    // compareTo for equality, since only that way does 0.70 equal 0.7.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal alcVolume;
    // Producer here is the domestic organization class and is required. This variant has no
    // Importer element, unlike the foreign one.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected OrgInfoRusV2 producer;
    @XmlElement(name = "ProductVCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String productVCode;

    /**
     * Gets the value of the unitType property.
     * 
     * @return possible object is {@link WbUnitType3 }
     * 
     */
    public WbUnitType3 getUnitType() {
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
	// Null when Capacity is absent.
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
     * @return possible object is {@link OrgInfoRusV2 }
     * 
     */
    public OrgInfoRusV2 getProducer() {
	// Null on a freshly created object until setProducer is called.
	return producer;
    }

    /**
     * Sets the value of the producer property.
     * 
     * @param value
     *            allowed object is {@link OrgInfoRusV2 }
     * 
     */
    public void setProducer(OrgInfoRusV2 value) {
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
