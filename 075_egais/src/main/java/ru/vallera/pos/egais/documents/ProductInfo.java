/*
 * Carries a product reference in the ProductRef namespace as a JAXB bean bound through its fields,
 * with nested OrgInfo values for producer and importer and a ProductType enum for the kind.
 * Unmarshalling sets each field from its child element, and marshalling writes back only the
 * non-null ones. FullName, AlcCode and ProductVCode are the only elements marked required, and no
 * accessor validates or derives anything.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty propOrder lets the elements come in any order. ProductInfoAsiiuV2 is a separate type
 * in its own namespace, with a unit type and without identity or organisations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfo", namespace = "http://fsrar.ru/WEGAIS/ProductRef", propOrder = {

})
public class ProductInfo {

    // Identity is optional here, so a product read without it has a null identity, and code that
    // keys on it must handle that.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String identity;
    // Declared as xs:string, so the kind travels as a text value matched against the ProductType
    // constants.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    @XmlSchemaType(name = "string")
    protected ProductType type;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String shortName;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
    protected String alcCode;
    // Capacity and AlcVolume are plain decimals with no scale or range applied here, and null
    // means the element was absent.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected BigDecimal alcVolume;
    // Producer and Importer are optional nested OrgInfo elements, and either one may be null
    // independently of the other.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected OrgInfo producer;
    @XmlElement(name = "Importer", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected OrgInfo importer;
    @XmlElement(name = "ProductVCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
    protected String productVCode;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ProductType getType() {
        return type;
    }

    public void setType(ProductType value) {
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

    public OrgInfo getProducer() {
        return producer;
    }

    public void setProducer(OrgInfo value) {
        this.producer = value;
    }

    public OrgInfo getImporter() {
        return importer;
    }

    public void setImporter(OrgInfo value) {
        this.importer = value;
    }

    public String getProductVCode() {
        return productVCode;
    }

    public void setProductVCode(String value) {
        this.productVCode = value;
    }

}
