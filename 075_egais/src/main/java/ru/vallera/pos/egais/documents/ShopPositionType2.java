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
 *         <element name="AlcCode" type="{http://www.w3.org/2001/XMLSchema}string" namespace="http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini"/>
 *         <element name="Quantity" type="{http://www.w3.org/2001/XMLSchema}decimal" namespace="http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini"/>
 *       </all>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShopPositionType", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini", propOrder = {})
public class ShopPositionType2 {

    // This type shares the schema type name ShopPositionType with ShopPositionType. The
    // ReplyRestsShop_Mini namespace is what makes its qualified name distinct. Here the product is
    // identified only by its AlcCode string, not by a nested product element.
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini", required = true)
    protected String alcCode;
    // Required. The value comes back with the scale written in the XML, so "1.0" and "1" are equal
    // under compareTo but not under equals. If the element is absent, this field stays null.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_Mini", required = true)
    protected BigDecimal quantity;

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
