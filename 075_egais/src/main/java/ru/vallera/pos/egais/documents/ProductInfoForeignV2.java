package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные о продукции для импортированных напитков
 * 
 * <p>Java class for ProductInfoForeign_v2 complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfoForeign_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {

})
public class ProductInfoForeignV2 {

    // The empty propOrder makes this type's elements unordered (an xs:all group). They may arrive
    // in any order, each at most once, so moving these fields changes nothing in the XML. Access
    // is by field, so logic added to a setter is skipped when JAXB reads a document.
    @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    @XmlSchemaType(name = "string")
    protected WbUnitType3 unitType;
    // Optional element, so this stays null when Type is absent. The value is carried as the enum's
    // string form.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    @XmlSchemaType(name = "string")
    protected ProductType2 type;
    // required = true only feeds the schema JAXB would generate. With no schema set, a null
    // FullName is left out on output and is not rejected.
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String shortName;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String alcCode;
    // Capacity and AlcVolume are optional and stay null when absent, so check them before any
    // arithmetic. BigDecimal keeps the scale from the document: 0.500 and 0.5 differ under equals
    // but are equal under compareTo.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal alcVolume;
    // Producer takes the foreign organization class, while Importer takes the domestic one. Both
    // are required here, and Importer appears only in this variant of product data.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected OrgInfoForeignV2 producer;
    @XmlElement(name = "Importer", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected OrgInfoRusV2 importer;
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
	// Returns null when Capacity was absent from the document.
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
     * @return possible object is {@link OrgInfoForeignV2 }
     * 
     */
    public OrgInfoForeignV2 getProducer() {
	return producer;
    }

    /**
     * Sets the value of the producer property.
     * 
     * @param value
     *            allowed object is {@link OrgInfoForeignV2 }
     * 
     */
    public void setProducer(OrgInfoForeignV2 value) {
	this.producer = value;
    }

    /**
     * Gets the value of the importer property.
     * 
     * @return possible object is {@link OrgInfoRusV2 }
     * 
     */
    public OrgInfoRusV2 getImporter() {
	return importer;
    }

    /**
     * Sets the value of the importer property.
     * 
     * @param value
     *            allowed object is {@link OrgInfoRusV2 }
     * 
     */
    public void setImporter(OrgInfoRusV2 value) {
	this.importer = value;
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
