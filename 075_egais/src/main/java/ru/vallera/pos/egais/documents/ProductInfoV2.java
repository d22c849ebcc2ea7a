package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные о продукции
 * 
 * <p>Java class for ProductInfo_v2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfo_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {

})
public class ProductInfoV2 {

    // The empty propOrder makes this an unordered group: elements may come in any order, each at
    // most once. Because access is by field, setter code is not run while JAXB fills the object.
    @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    @XmlSchemaType(name = "string")
    protected WbUnitType3 unitType;
    // Optional, so this is null whenever Type is not present.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    @XmlSchemaType(name = "string")
    protected ProductType2 type;
    // required = true is not checked at runtime unless a schema is attached to the marshaller or
    // unmarshaller. A null value is just left out.
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String shortName;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String alcCode;
    // Optional decimals that are null when absent. Their scale follows the document, so 0.50 and
    // 0.5 are unequal under equals; use compareTo.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal alcVolume;
    // Producer uses the general OrgInfoV2 class, not the domestic or foreign class used by the
    // other product variants.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected OrgInfoV2 producer;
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
	// Null when AlcVolume was not present.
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
     * @return possible object is {@link OrgInfoV2 }
     * 
     */
    public OrgInfoV2 getProducer() {
	// May be null on a new object or for a document that omitted Producer.
	return producer;
    }

    /**
     * Sets the value of the producer property.
     * 
     * @param value
     *            allowed object is {@link OrgInfoV2 }
     * 
     */
    public void setProducer(OrgInfoV2 value) {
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
