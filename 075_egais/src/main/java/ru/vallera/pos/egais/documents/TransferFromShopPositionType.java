package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransferFromShopPositionType complex type.
 * 
 * <pre>
 * &lt;complexType name="TransferFromShopPositionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="Identity" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ProductCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Quantity" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="InformF2" type="{http://fsrar.ru/WEGAIS/TransferFromShop}InformF2TypeItem"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferFromShopPositionType", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", propOrder = {

})
public class TransferFromShopPositionType {

    // All four elements are required and unordered under xs:all, so propOrder stays empty. A
    // missing element still leaves its field null when no schema validation is applied.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
    protected String identity;
    // ProductCode is a plain string with no format check here.
    @XmlElement(name = "ProductCode", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
    protected String productCode;
    // Quantity keeps its input scale: "3" and "3.0" are unequal under equals but equal under
    // compareTo.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
    protected BigDecimal quantity;
    // The setter stores the given InformF2TypeItem by reference, so later changes to that object
    // show up in this position when marshalled.
    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/TransferFromShop", required = true)
    protected InformF2TypeItem informF2;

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
     * Gets the value of the informF2 property.
     * 
     * @return
     *     possible object is
     *     {@link InformF2TypeItem }
     *     
     */
    public InformF2TypeItem getInformF2() {
        return informF2;
    }

    /**
     * Sets the value of the informF2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link InformF2TypeItem }
     *     
     */
    public void setInformF2(InformF2TypeItem value) {
        this.informF2 = value;
    }

}
