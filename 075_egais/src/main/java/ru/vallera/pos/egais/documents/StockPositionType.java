package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StockPositionType complex type.
 * 
 * <pre>
 * &lt;complexType name="StockPositionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="Product" type="{http://fsrar.ru/WEGAIS/Spiriture/ReplyRests}ProductInfo"/>
 *         &lt;element name="Quantity" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="InformARegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="InformBRegId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StockPositionType", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", propOrder = {

})
public class StockPositionType {

    // propOrder is empty because the schema uses xs:all, so elements may come in any order.
    // StockPositionType2 and StockPositionType3 declare the same type name "StockPositionType".
    // Only the namespace URI keeps the three apart in one JAXB context, so the namespaces here
    // must stay as written.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", required = true)
    protected ProductInfo product;
    // Quantity keeps its input scale: "2" and "2.000" differ under equals but not under compareTo.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", required = true)
    protected BigDecimal quantity;
    // Both reg ids are required by the schema, yet either can be null after unmarshalling when no
    // schema validation is applied.
    @XmlElement(name = "InformARegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", required = true)
    protected String informARegId;
    @XmlElement(name = "InformBRegId", namespace = "http://fsrar.ru/WEGAIS/ReplyRests", required = true)
    protected String informBRegId;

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
     * Gets the value of the informARegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInformARegId() {
        return informARegId;
    }

    /**
     * Sets the value of the informARegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInformARegId(String value) {
        this.informARegId = value;
    }

    /**
     * Gets the value of the informBRegId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInformBRegId() {
        return informBRegId;
    }

    /**
     * Sets the value of the informBRegId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInformBRegId(String value) {
        this.informBRegId = value;
    }

}
