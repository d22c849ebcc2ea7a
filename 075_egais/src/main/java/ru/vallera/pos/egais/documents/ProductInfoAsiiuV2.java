/*
 * Maps a product reference of the ProductInfoAsiiu_v2 type in the ProductRef_v2 namespace, bound
 * by JAXB to its fields, with two enums for unit type and product kind. Compared with ProductInfo,
 * it adds UnitType, drops identity, producer and importer, and marks UnitType, FullName, AlcCode
 * and ProductVCode as required. No accessor checks or converts a value.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB binds the fields directly, and the empty propOrder lets it accept the
 * child elements in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfoAsiiu_v2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {

})
public class ProductInfoAsiiuV2 {

    // Both enums are declared as xs:string, so they travel as text matched against the WbUnitType3
    // and ProductType2 constants. UnitType is required but may still be null after unmarshalling a
    // document without it.
    @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    @XmlSchemaType(name = "string")
    protected WbUnitType3 unitType;
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    @XmlSchemaType(name = "string")
    protected ProductType2 type;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String shortName;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String alcCode;
    // These decimals are optional: each is null when its element is absent and is omitted on
    // output while null.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal alcVolume;
    // Required in the schema only, since the class accepts and returns null here like any other
    // field.
    @XmlElement(name = "ProductVCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String productVCode;

    public WbUnitType3 getUnitType() {
        return unitType;
    }

    public void setUnitType(WbUnitType3 value) {
        this.unitType = value;
    }

    public ProductType2 getType() {
        return type;
    }

    public void setType(ProductType2 value) {
        this.type = value;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String value) {
        this.fullName = value;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public String getAlcCode() {
        return alcCode;
    }

    public void setAlcCode(String value) {
        this.alcCode = value;
    }

    public BigDecimal getCapacity() {
        return capacity;
    }

    public void setCapacity(BigDecimal value) {
        this.capacity = value;
    }

    public BigDecimal getAlcVolume() {
        return alcVolume;
    }

    public void setAlcVolume(BigDecimal value) {
        this.alcVolume = value;
    }

    public String getProductVCode() {
        return productVCode;
    }

    public void setProductVCode(String value) {
        this.productVCode = value;
    }

}
