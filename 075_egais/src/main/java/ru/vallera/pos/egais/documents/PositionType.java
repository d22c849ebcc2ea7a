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
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}Product"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}Pack_ID" minOccurs="0"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}Quantity"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}Price"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}Party" minOccurs="0"/>
 *         &lt;element name="Identity" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}InformA"/>
 *         &lt;element ref="{http://fsrar.ru/WEGAIS/TTNSingle}InformB"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {
})
public class PositionType {

    // The empty propOrder reflects the schema's xs:all, so child elements may arrive in any order
    // and JAXB chooses the write order. Product, Quantity, Price, Identity, InformA and InformB
    // are required. Pack_ID and Party are optional, and a null value drops them.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", required = true)
    protected ProductInfo product;
    // The explicit name keeps the underscore in Pack_ID even though the field is named packID.
    @XmlElement(name = "Pack_ID", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String packID;
    // Quantity is parsed from text, so its scale follows the document. For example, "1.500" keeps
    // scale 3 and is not equals() to 1.5, so compare values with compareTo.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", required = true)
    protected BigDecimal quantity;
    // Price has the same scale behaviour as quantity. Nothing here relates price to quantity or
    // computes a total.
    @XmlElement(name = "Price", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", required = true)
    protected BigDecimal price;
    // In this type Party is optional, whereas PositionType3 requires it.
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String party;
    // Identity is declared locally in the schema, but the annotation still places it in the
    // TTNSingle namespace like its siblings.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", required = true)
    protected String identity;
    // InformA and InformB are both required, yet the setters accept null. After reading input that
    // lacks them, the getters return null.
    @XmlElement(name = "InformA", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", required = true)
    protected InformAType informA;
    @XmlElement(name = "InformB", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", required = true)
    protected InformBType informB;

    /**
     * Gets the value of the product property.
     * 
     * @return
     *     possible object is
     *     {@link ProductInfo }
     *     
     */
    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductInfo }
     *     
     */
    public void setProduct(ProductInfo value) {
        this.product = value;
    }

    /**
     * Gets the value of the packID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPackID() {
        return packID;
    }

    /**
     * Sets the value of the packID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPackID(String value) {
        this.packID = value;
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
     * Gets the value of the price property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Sets the value of the price property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPrice(BigDecimal value) {
        this.price = value;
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
     * Gets the value of the informA property.
     * 
     * @return
     *     possible object is
     *     {@link InformAType }
     *     
     */
    public InformAType getInformA() {
        return informA;
    }

    /**
     * Sets the value of the informA property.
     * 
     * @param value
     *     allowed object is
     *     {@link InformAType }
     *     
     */
    public void setInformA(InformAType value) {
        this.informA = value;
    }

    /**
     * Gets the value of the informB property.
     * 
     * @return
     *     possible object is
     *     {@link InformBType }
     *     
     */
    public InformBType getInformB() {
        return informB;
    }

    /**
     * Sets the value of the informB property.
     * 
     * @param value
     *     allowed object is
     *     {@link InformBType }
     *     
     */
    public void setInformB(InformBType value) {
        this.informB = value;
    }

}
