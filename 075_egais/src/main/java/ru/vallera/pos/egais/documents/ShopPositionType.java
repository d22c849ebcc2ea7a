package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ShopPositionType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * 
 * <complexType name="ShopPositionType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <all>
 *         <element name="Product" namespace="http://fsrar.ru/WEGAIS/ReplyRestsShop_v2"/>
 *         <element name="Quantity" type="{http://www.w3.org/2001/XMLSchema}decimal" namespace="http://fsrar.ru/WEGAIS/ReplyRestsShop_v2"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShopPositionType", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", propOrder = {})
public class ShopPositionType {

    // This type embeds the full ProductInfoReplyV2 structure, while ShopPositionType2 carries only
    // an AlcCode. Both classes use the schema type name ShopPositionType. JAXB keeps them apart
    // only because their namespaces differ; putting both in one namespace would make the type
    // names clash.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", required = true)
    protected ProductInfoReplyV2 product;
    // Required. BigDecimal keeps the scale read from the XML. For example, "2.000" and "2" are
    // equal under compareTo but not under equals.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", required = true)
    protected BigDecimal quantity;

    /**
     * Gets the value of the product property.
     * 
     * @return possible object is {@link ProductInfoReplyV2 }
     * 
     */
    public ProductInfoReplyV2 getProduct() {
        return product;
    }

    /**
     * Sets the value of the product property.
     * 
     * @param value
     *            allowed object is {@link ProductInfoReplyV2 }
     * 
     */
    public void setProduct(ProductInfoReplyV2 value) {
        this.product = value;
    }

    /**
     * Gets the value of the quantity property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     * @param value
     *            allowed object is {@link BigDecimal }
     * 
     */
    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

}
